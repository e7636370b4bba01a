/*
 * Builds the history screen as a tabbed pager and acts as the host that its pages query for their
 * time window and data stores. onCreate sets a default window ending now. onCreateView then always
 * adds an activity tab, adds each other tab only when its page type reports support, and asks the
 * activity to refresh its tabs. The stats registry and the meter model are built on first request
 * and reused after that, guarded by one lock. ScrollHistoryFragment is a base for child pages that
 * finds this host when attached and drops it when detached.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.ui.BaseContentFragment;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.ui.chart.MeterModel;
import nextapp.sp.ui.view.ExtViewPager;
import nextapp.sp.util.IdGenerator;
import nextapp.sp.util.LongRange;

public class HistoryPagerFragment extends BaseContentFragment implements HistoryInterface {
    private LongRange range;
	private boolean rangeSet;
	private long creationTime;
    private PackageRegistry statsDatabase;
    /**
     * Stays true until onCreateView has counted the tabs.
     */
    private boolean multiplePages = true;
    private MainActivity activity;
    private ViewPager pager;
    private MeterModel historyStore;
    private final Object lock = new Object();

    public static HistoryPagerFragment newInstance() {
       	return new HistoryPagerFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Resources r = getResources();

        // Overrides the one-argument setCurrentItem so every page switch made through it jumps
        // straight to the page with no scroll animation.
        pager = new ExtViewPager(activity) {
            @Override
            public void setCurrentItem(int item) {
                super.setCurrentItem(item, false);
            }
        };
        // At most four tabs are added below, so keeping three pages on each side of the current
        // one keeps every tab's page alive once it has been created.
        pager.setOffscreenPageLimit(3);
        pager.setId(IdGenerator.nextId());

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addTab(new TabPagerAdapter.Tab(R.string.history_title_activity, r.getString(R.string.history_title_activity)) {
            @Override
            public Fragment createFragment() {
                return ActivityHistoryFragment.newInstance();
            }
        });

        if(PowerHistoryFragment.isSupported(activity)) {
            adapter.addTab(new TabPagerAdapter.Tab(R.string.history_title_power, r.getString(R.string.history_title_power)) {
                @Override
                public Fragment createFragment() {
                    return PowerHistoryFragment.buildLayout();
                }
            });
        }

        if(ProcessHistoryList.isProcessDataEnabled(activity)) {
            adapter.addTab(new TabPagerAdapter.Tab(R.string.history_title_processor, r.getString(R.string.history_title_processor)) {
                @Override
                public Fragment createFragment() {
                    return ProcessHistoryList.buildLayout();
                }
            });
        }

        if(ProcessHistoryFragment.isSupported(activity)) {
            adapter.addTab(new TabPagerAdapter.Tab(R.string.history_title_wakelock, r.getString(R.string.history_title_wakelock)) {
                @Override
                public Fragment createFragment() {
                    return ProcessHistoryFragment.buildLayout();
                }
            });
        }

        pager.setAdapter(adapter);
        // shouldShowTabs returns this flag, so it is set before the activity is asked to refresh
        // its tabs. With only the activity tab it becomes false.
        multiplePages = adapter.getCount() > 1;
        activity.updateTabs();
        return pager;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Taken on each attach, so the value reflects the latest attach and not construction.
        creationTime = System.currentTimeMillis();
    }

    @Override
    protected boolean shouldShowTabs() {
        return multiplePages;
    }

    @Override
    public void setRange(LongRange range, boolean rangeSet) {
        this.range = range;
        this.rangeSet = rangeSet;
    }

    @Override
    public MeterModel getHistoryStore() {
        // Building the model under the lock means concurrent first calls create only one. The
        // nested getStatsDatabase call takes the same lock again, which Java's reentrant monitors
        // allow.
        synchronized (lock) {
            if (historyStore == null) {
                historyStore = new MeterModel(
                        activity, getStatsDatabase(), System.currentTimeMillis(), 168
                );
            }
        }
        return historyStore;
    }

    @Override
    public PackageRegistry getStatsDatabase() {
        synchronized (lock) {
            if (statsDatabase == null) {
                statsDatabase = new PackageRegistry(activity);
            }
        }
        return statsDatabase;
    }

    @Override
    public LongRange getRange() {
        return range;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public boolean isRangeSet() {
        return rangeSet;
    }

    @Override
    protected ViewPager getViewPager() {
        return pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Cached here because onCreateView and both lazy getters use it, and onCreate runs before
        // onCreateView.
        activity = (MainActivity) getActivity();

        AppPreferences preferences = activity.getPreferences();

        // Default range: the configured number of hours up to now.
        long stop = System.currentTimeMillis();
        // Example: a preference value of 24 gives a window from now minus 24 × 3,600,000 =
        // 86,400,000 ms up to now.
        range = new LongRange(stop - ((long)preferences.getVersion()) * 3600000L, stop);
        rangeSet = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Base for pages inside this pager. Subclasses read host for the window and stores, and host
     * is null before attach and after detach.
     */
    static abstract class ScrollHistoryFragment extends Fragment {
        HistoryInterface host;
        private ScrollView scrollView;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // The page root is an empty ScrollView.
            scrollView = new ScrollView(getActivity());
            return scrollView;
        }

        @Override
        public void onAttach(final Context context) {
            super.onAttach(context);

            // The activity is tried first and then the parent fragment, which is how pages nested
            // in this pager find it. If neither implements the interface, attaching fails with a
            // RuntimeException naming the parent, or the context when there is no parent.
            if (context instanceof HistoryInterface) {
                host = (HistoryInterface) context;
            } else {
                Fragment parameterFragment = getParentFragment();
                if (parameterFragment instanceof HistoryInterface) {
                    host = (HistoryInterface) parameterFragment;
                } else {
                    throw new RuntimeException((parameterFragment == null ? context : parameterFragment)
                            + " must implement HistoryInterface");
                }
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so that a detached page holds no reference to its host. Callers copy host to
            // a local and check it for null.
            host = null;
        }
    }
}
