/*
 * Shows whether the device is plugged into USB, reading the flag that the hosting
 * DebugSetupActivity keeps from battery broadcasts. The view is refreshed on each resume and again
 * whenever a local ACTION_STATE broadcast arrives while the fragment is resumed.
 */
package nextapp.sp.ui.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nextapp.sp.AppConstants;
import nextapp.sp.R;

public class ConnectFragment extends Fragment {
    private DebugSetupActivity setupActivity;
    private LocalBroadcastManager localBroadcast;

    private View okView;
    private View failView;

    public static ConnectFragment newInstance() {
        return new ConnectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity stored in onCreate rather than the passed inflater; both
        // status views are looked up once here and reused by updateState.
        View view = LayoutInflater.from(setupActivity).inflate(R.layout.layout_debug_setup_connect, container, false);

        okView = view.findViewById(R.id.state_check_ok);
        failView = view.findViewById(R.id.state_check_fail);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be DebugSetupActivity; any other host activity throws
        // ClassCastException here.
        setupActivity = (DebugSetupActivity) getActivity();
        localBroadcast = LocalBroadcastManager.getInstance(setupActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are not received; the direct updateState call catches up on any change made
        // meanwhile.
        localBroadcast.registerReceiver(statusReceiver, new IntentFilter(AppConstants.ACTION_STATE));
        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();
        localBroadcast.unregisterReceiver(statusReceiver);
    }

    private void updateState() {
        // Returns when updateState is called before onCreateView has set the views.
        if (okView == null) return;

        boolean plugged = setupActivity.isPlugged();

        // Exactly one of the two views is visible: plugged true shows the ok view and hides the
        // fail view, false does the reverse.
        okView.setVisibility(plugged ? View.VISIBLE : View.GONE);
        failView.setVisibility(plugged ? View.GONE : View.VISIBLE);
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState();
        }
    };
}
