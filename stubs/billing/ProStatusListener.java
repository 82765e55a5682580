// Stand-in for the billing library's listener of purchase status changes.
package billing;

public interface ProStatusListener {
    void onStatusChanged();
}
