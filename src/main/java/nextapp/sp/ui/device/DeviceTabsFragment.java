/*
 * Hosts the device section as a paged set of six tabs, each backed by a fragment that is created
 * when the adapter asks for it. onCreateView builds a ViewPager that switches pages without
 * animation, gives it a generated id and fills a TabPagerAdapter on the child fragment manager. It
 * then sets the adapter and only afterwards calls MainActivity.updateTabs(). The pager is kept in
 * a field so the base class can reach it through getViewPager().
 */
package nextapp.sp.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nextapp.sp.R;
import nextapp.sp.ui.BaseContentFragment;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.ui.view.ExtViewPager;
import nextapp.sp.util.IdGenerator;

public class DeviceTabsFragment extends BaseContentFragment {
    private TabPagerAdapter tabAdapter;
    private ViewPager pager;
    
    public static DeviceTabsFragment newInstance() {
        DeviceTabsFragment fragment = new DeviceTabsFragment();
        return fragment;
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, 
            ViewGroup container,
            Bundle savedInstanceState) {
        Context context = getActivity();
        // getActivity() must return a MainActivity here, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) context;
        
        // The anonymous subclass changes only the one-argument setCurrentItem; calls with an
        // explicit smooth-scroll flag keep their behaviour.
        pager = new ExtViewPager(context) {
            // Switch pages without the scroll animation.
            @Override
            public void setCurrentItem(int item) {
                super.setCurrentItem(item, false);
            }
        };
        // FragmentPagerAdapter tags its fragments using the container's id, so the pager needs an
        // id before the adapter is set.
        pager.setId(IdGenerator.nextId());
        
        // Child fragment manager, so the tab fragments are nested under this fragment.
        tabAdapter = new TabPagerAdapter(getChildFragmentManager());
        // Each tab's id is the same string resource as its title. For example,
        // positionForTabId(R.string.device_title_storage) returns 1, from the order of these
        // addTab calls.
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_device, getString(R.string.device_title_device)) {
            @Override
            public Fragment createFragment() {
                return DeviceInfoFragment.newInstance();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_storage, getString(R.string.device_title_storage)) {
            @Override
            public Fragment createFragment() {
                return StorageFragment.scheduleContentRefresh();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_power, getString(R.string.device_title_power)) {
            @Override
            public Fragment createFragment() {
                return BatteryFragment.scheduleContentRefresh();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_network, getString(R.string.device_title_network)) {
            @Override
            public Fragment createFragment() {
                return NetworkFragment.scheduleContentRefresh();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_location, getString(R.string.device_title_location)) {
            @Override
            public Fragment createFragment() {
                return LocationFragment.scheduleContentRefresh();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_tools, getString(R.string.device_title_tools)) {
            @Override
            public Fragment createFragment() {
                return ToolsFragment.scheduleContentRefresh();
            }
        });
        
        // The adapter is set before updateTabs() is called.
        pager.setAdapter(tabAdapter);
        activity.updateTabs();
        return pager;
    }
    
    /**
     * Only calls super; no extra state is kept.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }
    
    @Override
    protected ViewPager getViewPager() {
        // Null until onCreateView has run.
        return pager;
    }
    
    /**
     * Only calls super; the view and adapter are built in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Only calls super; pager and tabAdapter keep their references after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
