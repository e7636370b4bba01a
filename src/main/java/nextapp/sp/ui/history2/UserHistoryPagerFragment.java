/*
 * Hosts the user history screen as a ViewPager with two tabs, the first showing
 * UserHistoryChartFragment and the second UserHistoryFragment. onCreateView builds the pager and
 * its adapter, records whether there is more than one tab, then calls MainActivity.updateTabs;
 * getViewPager and shouldShowTabs expose the pager and that flag through the base fragment.
 */
package nextapp.sp.ui.history2;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.BaseContentFragment;
import nextapp.sp.ui.base.AttachAwareFragment;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.ui.view.ExtViewPager;
import nextapp.sp.util.IdGenerator;

public class UserHistoryPagerFragment extends BaseContentFragment {
    /**
     * Its onCreateView() supplies a bare ScrollView as the page view. UserHistoryChartFragment overrides it
     * with its own FrameLayout.
     */
    abstract static class ScrollFragment extends AttachAwareFragment {
        private ScrollView scrollView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            scrollView = new ScrollView(getActivity());
            return scrollView;
        }
    }

    private ViewPager pager;
    private AppPreferences settings;
    private boolean hasTabs = true;

    public static UserHistoryPagerFragment newInstance() {
        UserHistoryPagerFragment f = new UserHistoryPagerFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        Resources resources = getResources();

        // setCurrentItem(int) is overridden so every page change jumps without smooth scrolling.
        pager = new ExtViewPager(getActivity()) {
            @Override
            public void setCurrentItem(int item) {
                super.setCurrentItem(item, false);
            }
        };
        // Gives the pager a generated view id instead of a fixed one.
        pager.setId(IdGenerator.nextId());

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        adapter.addTab(new TabPagerAdapter.Tab(R.string.user_history_title_top, resources.getString(R.string.user_history_title_top)) {
            @Override
            public android.support.v4.app.Fragment createFragment() {
                return UserHistoryChartFragment.newInstance();
            }
        });

        adapter.addTab(new TabPagerAdapter.Tab(R.string.user_history_title_time, resources.getString(R.string.user_history_title_time)) {
            @Override
            public android.support.v4.app.Fragment createFragment() {
                return UserHistoryFragment.newInstance();
            }
        });

        pager.setAdapter(adapter);
        // Set before updateTabs is called, so shouldShowTabs already returns the new value; with
        // the two tabs above it is true.
        hasTabs = adapter.getCount() > 1;
        activity.updateTabs();

        return pager;
    }

    @Override
    protected ViewPager getViewPager() {
        return pager;
    }

    @Override
    protected boolean shouldShowTabs() {
        return hasTabs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.from(getActivity());
    }
}
