/*
 * Fragment pager adapter backed by an ordered list of Tab objects. Each position gets its fragment
 * and title from the Tab at that index, and positionForTabId maps a caller's id back to its
 * position.
 */
package nextapp.sp.ui.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    
    /**
     * Pairs a caller-chosen id and title with a factory for the tab's fragment.
     */
    public static abstract class Tab {
        private final int tabId;
        private final String title;
        
        protected Tab(int tabId, String title) {
            this.tabId = tabId;
            this.title = title;
        }
        
        public abstract Fragment createFragment();
    }

    /**
     * List order is page order; tabs are only ever appended.
     */
    private final List<Tab> tabs;

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.tabs = new ArrayList<Tab>();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is created on every call; a position outside 0..getCount()-1 throws
        // IndexOutOfBoundsException.
        Tab tab = tabs.get(position);
        Fragment fragment = tab.createFragment();
        return fragment;
    }

    public void addTab(Tab tab) {
        tabs.add(tab);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    /**
     * Linear search that returns the first matching index, or -1 when no tab has the id. For tabs
     * added with ids 7, 9, 9, an id of 9 returns 1.
     */
    public int positionForTabId(int tabId) {
        int c = tabs.size();
        for (int i = 0; i < c; i++) {
            if (tabId == tabs.get(i).tabId) {
                return i;
            }
        }
        return -1;
    }
}
