package nextapp.sp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for the store's billing service, which these hosts lack. Setup succeeds and every
 * purchase ends unpaid; only a test's own call to setPaidForTest makes a purchase end paid.
 */
public class BillingService {

    public interface SetupListener {
        void onSetupFinished(boolean success);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(boolean paid);
    }

    private static boolean paidForTest;

    /** For tests only: the next purchases end paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public BillingService(Context context) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(true);
    }

    /** Answers at once; no store screen is started, so no activity result follows. */
    public void launchPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        listener.onPurchaseFinished(paidForTest);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
