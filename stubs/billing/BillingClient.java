// Stand-in for a store billing client: answers unpaid. Every purchase is refused; a product counts as
// bought only after a test calls markBought.
package billing;

import android.app.Activity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public final Map<String, Date> purchases = new HashMap<>();
    public final List<ProStatusListener> listeners = new CopyOnWriteArrayList<>();
    public Activity activity;

    public void purchase(PurchaseCallback callback) {
        callback.onConsumeError("Billing unavailable: " + callback.getProductId());
    }

    /** Null while the product is not bought. */
    public Date getPurchaseDate(String productId) {
        return purchases.get(productId);
    }

    public void addStatusListener(ProStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeStatusListener(ProStatusListener listener) {
        listeners.remove(listener);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Test hook: the product is bought now; the status listeners are told. */
    public void markBought(String productId) {
        purchases.put(productId, new Date());
        for (ProStatusListener listener : listeners) {
            listener.onStatusChanged();
        }
    }
}
