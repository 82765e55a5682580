// Stand-in for the store's required-update check: no update is ever needed.
package core;

import android.app.Activity;

public class UpdateChecker {
    public static boolean isUpdateNeeded() {
        return false;
    }

    public static void showUpdateDialog(Activity activity) {
    }
}
