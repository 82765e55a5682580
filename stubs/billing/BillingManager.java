// Stand-in for the store billing library: one client for subscriptions, one for one-time products.
package billing;

public class BillingManager {
    public static final BillingClient subscriptionClient = new BillingClient();
    public static final BillingClient productClient = new BillingClient();

    public static BillingClient getSubscriptionClient() {
        return subscriptionClient;
    }

    public static BillingClient getProductClient() {
        return productClient;
    }
}
