/*
 * Keeps one shared map from feature id to its manager and answers whether a feature is both
 * registered and bought.
 */
package features;

import app.features.FeatureManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The registered features by id. A feature never registered is not had.
 */
public class FeatureStore {
    public static final FeatureStore instance = new FeatureStore();

    public final Map<String, FeatureManager> features = new HashMap<>();

    public static FeatureStore getInstance() {
        return instance;
    }

    public void register(FeatureManager feature) {
        // Registering a second manager with the same id replaces the first.
        features.put(feature.id, feature);
    }

    public boolean hasFeature(String id) {
        FeatureManager feature = features.get(id);
        return feature != null && feature.isBought();
    }
}
