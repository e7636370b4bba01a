/*
 * Hosts the about screen: a toolbar with an up arrow and a tab strip over a view pager, whose
 * pages come from a TabPagerAdapter filled with one factory per tab. Preferences are loaded once
 * in onCreate and are also handed out through getPreferences. One of those preferences decides
 * whether a fifth, diagnostics tab exists.
 */
package nextapp.sp.ui.internal;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import nextapp.sp.AppPreferences;
import nextapp.sp.PreferencesProvider;
import nextapp.sp.R;
import nextapp.sp.ui.base.TabPagerAdapter;

/**
 * The about activity.
 */
public class AboutActivity extends android.support.v7.app.AppCompatActivity implements PreferencesProvider {
    /**
     * Loaded in onCreate and null before that, so getPreferences cannot be relied on any earlier.
     */
    private AppPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = AppPreferences.from(this);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.about_activity_title);
        // Installing the toolbar as the action bar first is what lets getSupportActionBar hand it
        // back on the next line.
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Tabs appear in the order they are added: info, privacy, libraries, license, then the
        // optional diagnostics tab. Each anonymous Tab carries a string id and its resolved title,
        // and overrides createFragment so the adapter can ask it for that page's fragment.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        adapter.addTab(new TabPagerAdapter.Tab(R.string.about_title_info,
                getString(R.string.about_title_info)) {
            @Override
            public android.support.v4.app.Fragment createFragment() {
                return SystemInfoFragment.scheduleContentRefresh();
            }
        });

        adapter.addTab(new TabPagerAdapter.Tab(R.string.about_title_privacy,
                getString(R.string.about_title_privacy)) {
            @Override
            public android.support.v4.app.Fragment createFragment() {
                return PrivacyFragment.newInstance();
            }
        });

        adapter.addTab(new TabPagerAdapter.Tab(R.string.about_title_libraries,
                getString(R.string.about_title_libraries)) {
            @Override
            public android.support.v4.app.Fragment createFragment() {
                return LibrariesFragment.scheduleContentRefresh();
            }
        });

        adapter.addTab(new TabPagerAdapter.Tab(R.string.about_title_license,
                getString(R.string.about_title_license)) {
            @Override
            public android.support.v4.app.Fragment createFragment() {
                return LicenseFragment.newInstance();
            }
        });

        // Read only once here, so turning diagnostics on while this screen is open adds no tab
        // until the activity is created again.
        if(this.settings.isDiagnostics()) {
            adapter.addTab(new TabPagerAdapter.Tab(R.string.about_title_diagnostic,
                    getString(R.string.about_title_diagnostic)) {
                @Override
                public android.support.v4.app.Fragment createFragment() {
                    return DiagnosticsFragment.newInstance();
                }
            });
        }

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Links the strip to the pager, so the tabs take their labels from the adapter's titles
        // and follow page swipes.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and just closes this screen; every
        // other item goes to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public AppPreferences getPreferences() {
        return settings;
    }
}
