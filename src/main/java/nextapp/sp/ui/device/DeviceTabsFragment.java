package nextapp.sp.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.f;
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

/**
 * Hosts six device tabs in one pager; each tab's fragment comes from its own newInstance()
 * factory.
 */
public class DeviceTabsFragment extends BaseContentFragment {
    private TabPagerAdapter tabAdapter;
    private ViewPager pager;
    
    public static DeviceTabsFragment newInstance() {
        DeviceTabsFragment fragment = new DeviceTabsFragment();
        return fragment;
    }
    
    @Override
    public View a(
            LayoutInflater inflater, 
            ViewGroup container,
            Bundle savedInstanceState) {
        Context context = h();
        // h() must return a MainActivity here, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) context;
        
        pager = new ExtViewPager(context) {
            // Switch pages without the scroll animation.
            @Override
            public void setCurrentItem(int item) {
                super.a(item, false);
            }
        };
        pager.setId(IdGenerator.nextId());
        
        // Tabs keep this order, and each tab id is the same string resource as its title, so
        // positionForTabId(R.string.device_title_storage) gives 1.
        tabAdapter = new TabPagerAdapter(k());
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_device, a(R.string.device_title_device)) {
            @Override
            public f createFragment() {
                return DeviceInfoFragment.newInstance();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_storage, a(R.string.device_title_storage)) {
            @Override
            public f createFragment() {
                return StorageFragment.newInstance();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_power, a(R.string.device_title_power)) {
            @Override
            public f createFragment() {
                return BatteryFragment.newInstance();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_network, a(R.string.device_title_network)) {
            @Override
            public f createFragment() {
                return NetworkFragment.newInstance();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_location, a(R.string.device_title_location)) {
            @Override
            public f createFragment() {
                return LocationFragment.newInstance();
            }
        });
        tabAdapter.addTab(new TabPagerAdapter.Tab(R.string.device_title_tools, a(R.string.device_title_tools)) {
            @Override
            public f createFragment() {
                return ToolsFragment.newInstance();
            }
        });
        
        pager.setAdapter(tabAdapter);
        // Runs after setAdapter, so all six tabs are in place when updateTabs is called.
        activity.updateTabs();
        return pager;
    }
    
    @Override
    public void a(Context activity) {
        super.a(activity);
    }
    
    @Override
    protected ViewPager getViewPager() {
        // Null until a(LayoutInflater, ViewGroup, Bundle) has run.
        return pager;
    }
    
    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
    }
    
    @Override
    public void y() {
        super.y();
    }
}
