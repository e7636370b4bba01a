/*
 * Shows the privacy text. onCreateView asks an AssetTextLayout to load the text at
 * "license/privacy.txt" and wraps it in a ScrollView so long text can scroll. newInstance takes no
 * arguments and only constructs the fragment. The container and saved state are not used.
 */
package nextapp.sp.ui.internal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class PrivacyFragment extends Fragment {
    public static PrivacyFragment newInstance() {
        return new PrivacyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        ScrollView scrollView = new ScrollView(activity);
        AssetTextLayout textView = new AssetTextLayout(activity);
        textView.loadAssetText("license/privacy.txt");
        scrollView.addView(textView);
        return scrollView;
    }
}
