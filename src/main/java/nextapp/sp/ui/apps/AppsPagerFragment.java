/*
 * Hosts the apps section as a pager of four tabs: installed user apps, system apps, archived apps
 * and permissions, each page built by its tab's createFragment(). The adapter records whichever
 * page becomes primary in currentFragment, and handlesBack() uses that to give a ScrollPage page
 * the first chance to consume a back press before the base class handles it. ScrollPage is the
 * shared base of the page fragments and supplies the default back handling.
 */
package nextapp.sp.ui.apps;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import nextapp.sp.R;
import nextapp.sp.ui.BaseContentFragment;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.base.AttachAwareFragment;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.ui.view.ExtViewPager;
import nextapp.sp.util.IdGenerator;

public class AppsPagerFragment
extends BaseContentFragment {
    /**
     * Page most recently made primary by the adapter; null until the first setPrimaryItem call, or
     * when that page object is not a Fragment.
     */
    private Fragment currentFragment;
    private ViewPager pager;

    public static AppsPagerFragment newInstance() {
        return new AppsPagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Resources resources = this.getResources();
        MainActivity mainActivity = (MainActivity)this.getActivity();
        this.pager = new ExtViewPager(this.getActivity()){

            // Routes every single-argument setCurrentItem call to the two-argument form with
            // smooth scrolling off, so page switches jump without animation.
            @Override
            public void setCurrentItem(int item) {
                super.setCurrentItem(item, false);
            }
        };
        this.pager.setId(IdGenerator.nextId());
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this.getChildFragmentManager()){

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                // Remember the visible page so back presses can be forwarded to it.
                AppsPagerFragment.this.currentFragment = object instanceof Fragment ? (Fragment)object : null;
                super.setPrimaryItem(container, position, object);
            }
        };
        // Each tab passes its title resource both as its identifier and, resolved to a string, as
        // its label; the two InstalledAppsFragment tabs differ only in the system flag.
        tabPagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.apps_title_installed, resources.getString(R.string.apps_title_installed)){

            @Override
            public Fragment createFragment() {
                return InstalledAppsFragment.newInstance(false);
            }
        });
        tabPagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.apps_title_system, resources.getString(R.string.apps_title_system)){

            @Override
            public Fragment createFragment() {
                return InstalledAppsFragment.newInstance(true);
            }
        });
        tabPagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.apps_title_archived, resources.getString(R.string.apps_title_archived)){

            @Override
            public Fragment createFragment() {
                return ArchivedAppsFragment.newInstance();
            }
        });
        tabPagerAdapter.addTab(new TabPagerAdapter.Tab(R.string.apps_title_permissions, resources.getString(R.string.apps_title_permissions)){

            @Override
            public Fragment createFragment() {
                return PermissionsFragment.newInstance();
            }
        });
        // The adapter and all four tabs are in place before mainActivity.updateTabs() runs.
        this.pager.setAdapter(tabPagerAdapter);
        mainActivity.updateTabs();
        return this.pager;
    }

    @Override
    protected ViewPager getViewPager() {
        return this.pager;
    }

    @Override
    protected boolean handlesBack() {
        // Returns true only when the visible page is a ScrollPage whose onBackPressed() consumed
        // the press; otherwise the base class decides.
        Fragment fragment = this.currentFragment;
        if (fragment instanceof ScrollPage && ((ScrollPage)fragment).onBackPressed()) {
            return true;
        }
        return super.handlesBack();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Base for the pages in this pager; subclasses override onBackPressed() to consume back
     * presses, and the two page fragments here replace the default ScrollView with their own
     * container.
     */
    abstract static class ScrollPage
    extends AttachAwareFragment {
        private ScrollView scrollView;

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            this.scrollView = new ScrollView(this.getActivity());
            return this.scrollView;
        }

        /**
         * Default: the back press is not consumed, so handlesBack() falls through to the base
         * class.
         */
        public boolean onBackPressed() {
            return false;
        }
    }

}
