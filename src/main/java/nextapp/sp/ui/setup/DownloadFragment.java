/*
 * Shows install instructions for one of two paths, chosen by the activity's app mode, inside a
 * scroll view container. The matching layout is inflated when the view is created and swapped
 * whenever a local ACTION_MODE broadcast arrives while the fragment is resumed.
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
import android.widget.ScrollView;

import nextapp.sp.AppConstants;
import nextapp.sp.R;

public class DownloadFragment extends Fragment {
    private DebugSetupActivity setupActivity;
    private LocalBroadcastManager localBroadcast;
    private ScrollView contentView;

    /**
     * Resource id of the layout now inflated into contentView, or 0 when none is.
     */
    private int currentLayout = 0;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ScrollView) LayoutInflater.from(setupActivity).inflate(R.layout.layout_debug_setup_download_container, container, false);
        // Reset because contentView is a fresh container, so updateLayout always inflates into it.
        currentLayout = 0;
        updateLayout();
        return contentView;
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
        // Only mode broadcasts received while resumed call updateLayout here; onResume itself does
        // not call it.
        localBroadcast.registerReceiver(statusReceiver, new IntentFilter(AppConstants.ACTION_MODE));
    }

    @Override
    public void onPause() {
        super.onPause();
        localBroadcast.unregisterReceiver(statusReceiver);
    }

    private void updateLayout() {
        int layout;
        if (setupActivity.isAppMode()) {
            layout = R.layout.layout_debug_setup_download_app;
        } else {
            layout = R.layout.layout_debug_setup_download_adb;
        }

        // Skipping when the layout is unchanged keeps the existing views, so two ACTION_MODE
        // broadcasts in a row for the same mode inflate only once.
        if (currentLayout == layout) {
            return;
        }

        contentView.removeAllViews();
        // Inflating with contentView as the root attaches the new views to it; the old ones are
        // removed first because a ScrollView holds a single direct child.
        LayoutInflater.from(setupActivity).inflate(layout, contentView);
        currentLayout = layout;
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLayout();
        }
    };
}
