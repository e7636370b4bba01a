/*
 * Guides the user to turn on USB debugging and shows whether it is on, using the activity's
 * rootGranted flag that the poller updates from the ADB setting. The status is refreshed on each
 * resume and on each local ACTION_ROOT_STATE broadcast received while resumed. A button opens
 * developer settings, and if that fails, a dialog offers device info settings instead.
 */
package nextapp.sp.ui.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.ui.actions.ProcessActions;

public class UsbDebugFragment extends Fragment {
    private DebugSetupActivity setupActivity;
    private LocalBroadcastManager localBroadcast;

    private View usbOkView;
    private View usbFailView;

    public static UsbDebugFragment newInstance() {
        return new UsbDebugFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the activity captured in onCreate; the two status views are kept for updateState.
        View view = LayoutInflater.from(setupActivity).inflate(R.layout.layout_debug_setup_usb_debug, container, false);

        usbOkView = view.findViewById(R.id.state_check_ok);
        usbFailView = view.findViewById(R.id.state_check_fail);

        Button settingsButton = (Button) view.findViewById(R.id.action_developer_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value reports whether developer settings could be opened; on false
                // the dialog explains and offers device info settings instead.
                boolean developerSettingsAvailable = ProcessActions.openDevelopmentSettings(setupActivity);
                if (!developerSettingsAvailable) {
                    new AlertDialog.Builder(setupActivity, R.style.AlertDialogStyle)
                            .setTitle(R.string.debug_setup_usb_debug_developer_settings_dialog_title)
                            .setMessage(R.string.debug_setup_usb_debug_developer_settings_dialog_message)
                            .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button opens device info settings; Cancel
                                    // just dismisses the dialog.
                                    ProcessActions.openDeviceInfoSettings(setupActivity);
                                }
                            })
                            .setNegativeButton(R.string.generic_cancel, null)
                            .show();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActivity = (DebugSetupActivity) getActivity();
        localBroadcast = LocalBroadcastManager.getInstance(setupActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are received only while resumed; the updateState call below picks up any
        // change made while paused.
        localBroadcast.registerReceiver(statusReceiver, new IntentFilter(AppConstants.ACTION_ROOT_STATE));
        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();
        localBroadcast.unregisterReceiver(statusReceiver);
    }

    private void updateState() {
        // Returns when updateState runs before onCreateView has set the views.
        if (usbOkView == null) return;

        boolean rootGranted = setupActivity.isRootGranted();

        // Exactly one status view is visible: rootGranted true shows the ok view, false shows the
        // fail view.
        usbOkView.setVisibility(rootGranted ? View.VISIBLE : View.GONE);
        usbFailView.setVisibility(rootGranted ? View.GONE : View.VISIBLE);
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState();
        }
    };
}
