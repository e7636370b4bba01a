/*
 * Offers three ways to start setup. Two options hand control to the activity, which moves to page
 * 1 in app or ADB mode. The third opens EnhancedStatsDialog and closes the whole activity if the
 * dialog reports success.
 */
package nextapp.sp.ui.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nextapp.sp.R;
import nextapp.sp.ui.pref.EnhancedStatsDialog;

public class StartFragment extends Fragment {
    public static StartFragment newInstance() {
        return new StartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires a DebugSetupActivity host; the final local lets the click listeners
        // below reach it.
        final DebugSetupActivity activity = (DebugSetupActivity) getActivity();
        assert activity != null;

        View rootView = LayoutInflater.from(activity).inflate(R.layout.layout_debug_setup_start, container, false);

        rootView.findViewById(R.id.option_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EnhancedStatsDialog.show(activity, new EnhancedStatsDialog.EnhancedStatsCallback() {
                    @Override
                    public void onSuccess() {
                        // Success closes the wizard, leaving no further pages to step through.
                        activity.finish();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        });
        rootView.findViewById(R.id.option_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showAppSetup();
            }
        });
        rootView.findViewById(R.id.option_adb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showAdbSetup();
            }
        });
        return rootView;
    }
}
