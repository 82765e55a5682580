// Stand-in for the store's in-app update service: the store never offers an update, so nothing starts.
package update;

import android.app.Activity;

public class InAppUpdate {
    public static void requestUpdate(Activity activity, int requestCode) {
    }

    public static void startUpdate(Activity activity) {
    }
}
