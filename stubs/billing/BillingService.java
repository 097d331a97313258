// Stand-in for the app store's billing service, which this machine lacks. It answers every
// purchase as unpaid; only a test's own call to setPaidForTest can make it answer paid.
package billing;

import android.app.Activity;

public final class BillingService {

    private static boolean paid;

    private BillingService() {
    }

    /** Asks the store to buy the subscription; the answer is whether the user has paid. */
    public static boolean purchaseSubscription(Activity activity) {
        return paid;
    }

    /** For tests only. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }
}
