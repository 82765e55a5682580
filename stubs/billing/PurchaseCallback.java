// Stand-in for the billing library's purchase callback, built for the activity that buys.
package billing;

import android.app.Activity;

import java.util.Date;

public abstract class PurchaseCallback {
    public Activity activity;

    public PurchaseCallback(Activity activity) {
        this.activity = activity;
    }

    public abstract String getProductId();

    public void onPending() {
    }

    public abstract void onConsumed(String productId, Date date);

    public abstract void onConsumeError(String error);
}
