package app.platform;

import app.core.AppEnvironment;
import app.core.AppPreferences;

/**
 * The platform the app runs on: it creates the environment and the preferences, which
 * setPlatform registers.
 */
public abstract class PlatformProvider {
    public static PlatformProvider platform;

    public abstract AppEnvironment createEnvironment();
    public abstract AppPreferences createPreferences();

    public static void setPlatform(PlatformProvider provider) {
        platform = provider;
        AppEnvironment.instance = provider.createEnvironment();
        AppPreferences.instance = provider.createPreferences();
    }
}
