/*
 * Abstract base for the content fragments that MainActivity swaps in, supplying defaults for its
 * hooks: back is not consumed, there is no pager, and tabs are allowed.
 */
package nextapp.sp.ui;

import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;

import nextapp.sp.ui.base.AttachAwareFragment;

public abstract class BaseContentFragment
        extends AttachAwareFragment {

    public BaseContentFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first drops items already in the shared menu, including MainActivity's own, so
        // each fragment starts from an empty menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    protected boolean handlesBack() {
        return false;
    }

    protected ViewPager getViewPager() {
        return null;
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected boolean shouldShowTabs() {
        return true;
    }

}
