/*
 * Shows the upgrade offer and, when the purchase button is tapped, hands the purchase over as an
 * in-app broadcast and closes.
 */
package nextapp.sp.ui.internal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import nextapp.sp.AppConstants;
import nextapp.sp.R;

/**
 * The upgrade offer. The purchase itself is made by MainActivity, which receives
 * ACTION_UPGRADE_PURCHASE.
 */
public class UpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        findViewById(R.id.purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LocalBroadcastManager delivers only to receivers registered with it in this
                // process; the screen finishes at once rather than waiting for the result.
                LocalBroadcastManager.getInstance(UpgradeActivity.this).sendBroadcast(new Intent(AppConstants.ACTION_UPGRADE_PURCHASE));
                finish();
            }
        });
    }
}
