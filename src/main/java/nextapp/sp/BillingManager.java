/*
 * Runs the upgrade purchase for an activity through BillingService. Setup starts in the
 * constructor and its outcome is kept for isStartupFailed. A purchase is launched with a fixed
 * product id and request code, and the activity must pass its results to handleActivityResult so
 * the service can finish it. dispose releases the service.
 */
package nextapp.sp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import nextapp.sp.billing.BillingService;

/**
 * The upgrade purchase for MainActivity. A paid purchase is announced with the local broadcast
 * ACTION_UPGRADE_COMPLETE; the licence itself is never changed here.
 */
public class BillingManager {

    private static final String SKU_UPGRADE = "upgrade";
    /**
     * The activity's onActivityResult must route results with this request code to
     * handleActivityResult, or the purchase callback does not complete.
     */
    private static final int REQUEST_CODE_PURCHASE = 2001;

    private final Activity activity;
    private final BillingService service;
    /**
     * False until setup reports back, so it reads false while setup is still running as well as
     * after success.
     */
    private boolean startupFailed;

    public BillingManager(Activity activity) {
        this.activity = activity;
        service = new BillingService(activity);
        service.startSetup(new BillingService.SetupListener() {
            @Override
            public void onSetupFinished(boolean success) {
                startupFailed = !success;
            }
        });
    }

    public boolean isStartupFailed() {
        return startupFailed;
    }

    public void launchPurchase() {
        service.launchPurchase(activity, SKU_UPGRADE, REQUEST_CODE_PURCHASE, new BillingService.PurchaseListener() {
            @Override
            public void onPurchaseFinished(boolean paid) {
                if (paid) {
                    // A local broadcast, so only receivers registered in this app's process hear
                    // it.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(AppConstants.ACTION_UPGRADE_COMPLETE));
                } else {
                    Log.i(AppConstants.LOG_TAG, "Upgrade purchase not completed.");
                }
            }
        });
    }

    /**
     * True when the result belonged to the purchase and was taken.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return service.handleActivityResult(requestCode, resultCode, data);
    }

    public void dispose() {
        service.dispose();
    }
}
