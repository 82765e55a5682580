package app.features;

import android.content.Context;

import billing.BillingClient;
import billing.BillingManager;

import features.FeatureStore;

import java.util.Collections;
import java.util.List;

/**
 * A paid feature: had only while billing reports one of its products bought. "export" is a one-time
 * product, "pro" a subscription.
 */
public class FeatureManager {
    public static final FeatureManager exportFeature = new FeatureManager("export", BillingManager.getProductClient());
    public static final FeatureManager proFeature = new FeatureManager("pro", BillingManager.getSubscriptionClient());

    public final String id;
    public final BillingClient client;
    public List<String> productIds = Collections.emptyList();

    private FeatureManager(String id, BillingClient client) {
        this.id = id;
        this.client = client;
    }

    public static FeatureManager exportFeature() {
        return exportFeature;
    }

    public static FeatureManager proFeature() {
        return proFeature;
    }

    /**
     * Names the products that grant this feature and makes it known to FeatureStore.
     */
    public void register(Context context, List<String> productIds) {
        this.productIds = productIds;
        FeatureStore.getInstance().register(this);
    }

    public boolean isBought() {
        for (String productId : productIds) {
            if (client.getPurchaseDate(productId) != null) {
                return true;
            }
        }
        return false;
    }
}
