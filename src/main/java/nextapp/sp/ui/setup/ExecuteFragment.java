/*
 * Shows the final wizard step: for the ADB path it lists commands to run from a desktop and ticks
 * off each permission, and for the app path it shows only the shared status panels. An ExecuteView
 * subclass inflates its layout into the scroll container and sets the status views' visibility
 * from the activity's getters. While resumed, mode broadcasts rebuild the view when the path
 * changed, and state broadcasts only re-run updateVisibility. onResume also checks the mode
 * directly, which builds the first view and catches changes made while paused.
 */
package nextapp.sp.ui.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.ui.actions.ProcessActions;
import nextapp.sp.util.IntentFilters;

public class ExecuteFragment extends Fragment {
    private AppPreferences settings;
    private DebugSetupActivity setupActivity;
    private LocalBroadcastManager localBroadcast;
    private ScrollView contentView;
    /**
     * Null until onResume builds a view; its subclass, AppExecuteView or AdbExecuteView, records
     * which mode is shown.
     */
    private ExecuteView currentView;

    public static ExecuteFragment newInstance() {
        return new ExecuteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ScrollView) LayoutInflater.from(setupActivity).inflate(R.layout.layout_debug_setup_execute_container, container, false);

        // Cleared so the next onModeChanged rebuilds into this new container even if the mode has
        // not changed.
        currentView = null;

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActivity = (DebugSetupActivity) getActivity();
        settings = AppPreferences.from(setupActivity);
        localBroadcast = LocalBroadcastManager.getInstance(setupActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setup, ADB and plug-state changes all lead to the same refreshView.
        localBroadcast.registerReceiver(refreshReceiver, IntentFilters.createIntentFilter(new String[] {
                AppConstants.ACTION_SETUP_STATE, AppConstants.ACTION_ROOT_STATE, AppConstants.ACTION_STATE }));
        localBroadcast.registerReceiver(modeReceiver, new IntentFilter(AppConstants.ACTION_MODE));
        // On the first resume currentView is null, so neither instanceof test matches and the view
        // is built.
        onModeChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        localBroadcast.unregisterReceiver(refreshReceiver);
        localBroadcast.unregisterReceiver(modeReceiver);
    }

    /**
     * The new view's updateVisibility fills in the current state right after it is built.
     */
    private void rebuildView() {
        contentView.removeAllViews();
        currentView = setupActivity.isAppMode() ? new AppExecuteView(contentView) : new AdbExecuteView(contentView);
        currentView.updateVisibility();
    }

    private void onModeChanged() {
        boolean appMode = setupActivity.isAppMode();
        // Example: appMode true with an AppExecuteView keeps the view, while appMode true with
        // null or an AdbExecuteView rebuilds it.
        if ((appMode && currentView instanceof AppExecuteView) || (!appMode && currentView instanceof AdbExecuteView)) {
            return;
        }

        rebuildView();
    }

    private void refreshView() {
        // currentView is null before the first onModeChanged after the view is created.
        if (currentView != null) {
            currentView.updateVisibility();
        }
    }

    /**
     * Holds the views shared by both layouts: the ok and fail panels, the ADB and USB failure
     * hints, and a developer settings prompt with its button. Each layout must define all these
     * ids.
     */
    private abstract class ExecuteView {
        private final View okView;
        private final View failView;
        private final View failAdbView;
        private final View failUsbView;
        private final View promptView;
        private final Button settingsButton;

        ExecuteView(ScrollView rootView) {
            rootView.removeAllViews();
            // getLayoutId is called from this constructor, before subclass fields are assigned, so
            // overrides must return a constant and use no subclass state.
            LayoutInflater.from(setupActivity).inflate(getLayoutId(), rootView);

            okView = rootView.findViewById(R.id.state_check_ok);
            failView = rootView.findViewById(R.id.state_check_fail);
            failAdbView = rootView.findViewById(R.id.state_check_fail_adb);
            failUsbView = rootView.findViewById(R.id.state_check_fail_usb);
            promptView = rootView.findViewById(R.id.action_developer_settings_prompt);
            settingsButton = (Button) rootView.findViewById(R.id.action_developer_settings);
        }

        abstract int getLayoutId();

        void updateVisibility() {
            boolean setupComplete = setupActivity.isSetupComplete();

            boolean dumpPermitted = setupActivity.isDumpPermitted();
            boolean usageStatsPermitted = setupActivity.isUsagePermitted();
            boolean interactPermitted = setupActivity.isInteractPermitted();
            boolean rootGranted = setupActivity.isRootGranted();
            boolean plugged = setupActivity.isPlugged();

            // ok and fail both require all three permissions and differ only in setupComplete;
            // with any permission missing, both are false and neither panel shows.
            boolean ok = dumpPermitted && usageStatsPermitted && interactPermitted && setupComplete;
            boolean fail = dumpPermitted && usageStatsPermitted && interactPermitted && !setupComplete;
            // failDeveloper needs ok, rootGranted true and rootAvailable false, which is the case
            // when the ADB setting was off when the activity was created but is on now.
            boolean failDeveloper = !setupActivity.isRootAvailable() && rootGranted && ok;
            // Example: with a permission missing, rootGranted false and plugged true, only the ADB
            // hint appears; once ok holds, both hints hide whatever their inputs.
            boolean failAdb = !ok && !rootGranted;
            boolean failUsb = !ok && !plugged;

            failUsbView.setVisibility(failUsb ? View.VISIBLE : View.GONE);
            failAdbView.setVisibility(failAdb ? View.VISIBLE : View.GONE);

            settingsButton.setVisibility(failDeveloper ? View.VISIBLE : View.GONE);
            promptView.setVisibility(failDeveloper ? View.VISIBLE : View.GONE);

            okView.setVisibility(ok ? View.VISIBLE : View.GONE);
            failView.setVisibility(fail ? View.VISIBLE : View.GONE);

            // The listener is set again on each refresh; the button is visible only while
            // failDeveloper holds.
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProcessActions.openDevelopmentSettings(setupActivity);
                }
            });
        }
    }

    /**
     * Adds a checkmark for each permission and command texts that switch between Windows and Unix
     * forms, with the choice kept in preferences.
     */
    private class AdbExecuteView extends ExecuteView {
        private final View dumpCheckView;
        private final View usageCheckView;
        private final View interactCheckView;
        private final SwitchCompat osSwitch;
        private final TextView promptText;
        private final TextView dumpCommandText;
        private final TextView usageCommandText;
        private final TextView interactCommandText;

        private AdbExecuteView(ScrollView rootView) {
            super(rootView);

            dumpCheckView = rootView.findViewById(R.id.state_check_dump);
            usageCheckView = rootView.findViewById(R.id.state_check_usage);
            interactCheckView = rootView.findViewById(R.id.state_check_interact);
            osSwitch = (SwitchCompat) rootView.findViewById(R.id.os_switch);
            promptText = (TextView) rootView.findViewById(R.id.prompt0);
            dumpCommandText = (TextView) rootView.findViewById(R.id.command_dump);
            usageCommandText = (TextView) rootView.findViewById(R.id.command_usage);
            interactCommandText = (TextView) rootView.findViewById(R.id.command_interact);

            // The switch and both labels all act through the checked state, so this listener is
            // the only caller of setUnixMode.
            osSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setUnixMode(isChecked);
                }
            });
            rootView.findViewById(R.id.os_windows).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osSwitch.setChecked(false);
                }
            });
            rootView.findViewById(R.id.os_unix).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osSwitch.setChecked(true);
                }
            });

            // Only a stored Unix choice sets the switch here, which reaches setUnixMode through
            // the listener if the checked state changes; otherwise the command texts stay as the
            // layout defines them.
            if (settings.isDesktopOSUnix()) {
                osSwitch.setChecked(true);
            }
        }

        private void setUnixMode(boolean unix) {
            // Writes the choice back to preferences, so the next view built starts on the same
            // desktop OS.
            settings.setDesktopOSUnix(unix);
            promptText.setText(unix ? R.string.debug_setup_execute_adb_prompt_0_unix : R.string.debug_setup_execute_adb_prompt_0_windows);
            dumpCommandText.setText(unix ? R.string.debug_setup_execute_adb_command_1_unix : R.string.debug_setup_execute_adb_command_1_windows);
            usageCommandText.setText(unix ? R.string.debug_setup_execute_adb_command_2_unix : R.string.debug_setup_execute_adb_command_2_windows);
            interactCommandText.setText(unix ? R.string.debug_setup_execute_adb_command_3_unix : R.string.debug_setup_execute_adb_command_3_windows);
        }

        @Override
        int getLayoutId() {
            return R.layout.layout_debug_setup_execute_adb;
        }

        @Override
        void updateVisibility() {
            // Runs the shared panel logic first, then shows a check for each permission granted.
            super.updateVisibility();

            boolean dumpPermitted = setupActivity.isDumpPermitted();
            boolean usageStatsPermitted = setupActivity.isUsagePermitted();
            boolean interactPermitted = setupActivity.isInteractPermitted();

            dumpCheckView.setVisibility(dumpPermitted ? View.VISIBLE : View.GONE);
            usageCheckView.setVisibility(usageStatsPermitted ? View.VISIBLE : View.GONE);
            interactCheckView.setVisibility(interactPermitted ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds nothing beyond the shared panels apart from its own layout id.
     */
    private class AppExecuteView extends ExecuteView {
        AppExecuteView(ScrollView rootView) {
            super(rootView);
        }

        @Override
        int getLayoutId() {
            return R.layout.layout_debug_setup_execute_app;
        }
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    };

    private final BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onModeChanged();
        }
    };

}
