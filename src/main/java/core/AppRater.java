/*
 * Sends the user to this app's store listing, found by the app's own package name.
 */
package core;

import android.app.Activity;

import app.core.GuiUtils;

public class AppRater {
    /**
     * Opens this app's page in the store, where the user can rate it.
     */
    public static void rateApp(Activity activity) {
        GuiUtils.openPlayStore(activity, activity.getPackageName());
    }
}
