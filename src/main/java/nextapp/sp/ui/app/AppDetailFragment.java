/*
 * Shows the detail page for one app, process or archived package held by the host activity.
 * loadData() picks the icon and starts a background thread that lists archived versions. Those
 * versions are posted back through the handler to fill the shared version spinner. buildContent()
 * reads the host's state and adds a header card, an optional warning card, a spinner card for user
 * apps, an info table, a features list and a process description. A local broadcast receiver
 * registered in onCreate() and removed in onDestroy() calls reload(). Choosing another version in
 * the spinner finishes the activity and relaunches it for that version.
 */
package nextapp.sp.ui.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.AppCompatSpinner;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppIconLoader;
import nextapp.sp.apps.AppData;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.ArchivePackage;
import nextapp.sp.apps.ProcessDescriptions;
import nextapp.sp.apps.ProcessDescriptions.ProcessDescription;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.app2.FlagLabels;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.CardListView.CardRenderer;
import nextapp.sp.ui.view.PaddedInfoTable;
import nextapp.sp.util.FormatUtils;
import nextapp.sp.util.Util;

public class AppDetailFragment extends AppBaseFragment {

    /**
     * Receiver which reacts to updates from the host activity.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        /**
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Rebuilds on each HostActivity.ACTION_UPDATE broadcast, which is received only
            // between onCreate() and onDestroy().
            reload();
        }
    };
    /**
     * Created in loadData() before the worker thread starts, and then read by loadVersions() on
     * that thread.
     */
    private ArchiveManager archiveStore;
    private Handler handler;
    /**
     * Set by loadData(). The header card shows it only for user apps that have app data; other
     * entries get a default drawable.
     */
    private Drawable icon;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Spinner position of the version being viewed, computed by loadVersions() against the sorted
     * list after the installed entry has been prepended.
     */
    private int selectedIndex;
    /**
     * Created once in onCreate() and reused by every buildContent() pass, so its card has to detach it
     * from the card it was last added to.
     */
    private AppCompatSpinner versionSpinner;
    /**
     * Replaced as a whole on the worker thread, then read on the handler's thread by
     * populateSpinner() and by the selection listener.
     */
    private List<VersionEntry> versions;

    public static AppDetailFragment newInstance() {
        return new AppDetailFragment();
    }

    /**
     * Runs on the thread started by loadData(). Non-user apps get no version list, so their
     * spinner keeps its disabled loading entry.
     */
    private void loadVersions() {
        HostActivity ha = scheduleContentRefresh();
        if (ha == null) {
            return;
        }

        if (!ha.isUserApp()) {
            return;
        }

        List<ArchivePackage> archivePackages = archiveStore.listVersions(ha.getAppPackageName());

        List<VersionEntry> entries = new ArrayList<VersionEntry>(archivePackages.size() + 1);

        VersionEntry selected = null;

        // Marks the entry whose archive file is the one currently displayed, so it can be
        // preselected after sorting.
        for (ArchivePackage ap : archivePackages) {
            VersionEntry ve = new VersionEntry(ap);
            entries.add(ve);
            if (Util.equalsNullSafe(ap.path, ha.getArchivePath())) {
                selected = ve;
            }
        }

        // Sorted before the installed entry is added, because compareTo reads source.versionCode
        // and the installed entry has a null source.
        Collections.sort(entries);

        // When the app is installed, its entry always sits at index 0, ahead of every archive.
        if (ha.isInstalled()) {
            entries.add(0, new VersionEntry(null));
        }

        // Example: there are archives with codes 3 and 5, code 3 is being viewed, and the app is
        // installed. The list becomes [installed, 5, 3] and selectedIndex is 2. With no match the
        // index falls back to 0, which is the installed entry or else the newest archive.
        if (selected != null) {
            selectedIndex = entries.indexOf(selected);
        } else {
            selectedIndex = 0;
        }

        versions = entries;

        // handler is made in onCreate(), so populateSpinner runs on that thread's looper rather than on
        // this one.
        handler.post(new Runnable() {

            @Override
            public void run() {

                populateSpinner();
            }
        });
    }

    /**
     * Replaces the loading adapter with the real version list, restores the selection and enables
     * the spinner. Returns quietly once the fragment has no activity.
     */
    private void populateSpinner() {
        final Activity a = getActivity();
        if (a == null) {
            return;
        }

        ArrayAdapter<VersionEntry> versionAdapter = new ArrayAdapter<VersionEntry>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                versions);
        versionSpinner.setAdapter(versionAdapter);
        versionSpinner.setSelection(selectedIndex);
        versionSpinner.setEnabled(true);
        versionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                HostActivity ha = scheduleContentRefresh();
                if (ha == null) {
                    return;
                }
                List<VersionEntry> entries = versions;
                if ((entries == null) || (position >= entries.size())) {
                    return;
                }

                // With a single entry there is no other version to switch to.
                if (entries.size() <= 1) {
                    return;
                }

                VersionEntry ve = entries.get(position);

                // A null source marks the installed entry. It relaunches only while an archive is
                // being shown, so selecting the view already open does nothing.
                if (ve.source == null) {
                    // The "current installation"
                    if (ha.getArchivePath() != null) {
                        // Finishing before starting the replacement keeps the old detail screen
                        // from staying behind the new one.
                        a.finish();
                        AppLauncher.startAppActivity(a, ha.getAppPackageName(), ha.getRequestedVersion(), ha.isUserApp(), AppConstants.EventType.INFO, ha.getTargetInfo(), 0);
                    }
                } else {
                    // An archive entry relaunches with its file path unless that file is already
                    // the one shown.
                    if (!Util.equalsNullSafe(ha.getArchivePath(), ve.source.path)) {
                        a.finish();
                        AppLauncher.startAppActivityWithName(a, ha.getAppPackageName(), ve.source.path, ha.getRequestedVersion(), ha.isUserApp(), AppConstants.EventType.INFO, ha.getTargetInfo(), 0);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Takes the icon from the installed package when package info exists, otherwise from the
     * archive store. It then moves the archive listing onto a new thread.
     */
    @Override
    public void loadData() {
        HostActivity ha = scheduleContentRefresh();
        if (ha == null) {
            return;
        }

        android.support.v4.app.FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }

        PackageInfo packageInfo = ha.getPackageInfo();

        archiveStore = new ArchiveManager(a);

        if (ha.isInstalled() && (packageInfo != null)) {
            icon = AppIconLoader.getAppIcon(a, packageInfo.packageName);
        } else {
            icon = ArchiveManager.getArchiveIcon(a, ha.getAppPackageName());
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                loadVersions();
            }
        }).start();
    }

    /**
     * Adds cards in display order and ends with updateAdapter(). Each renderer captures values
     * read here, so changes in the host appear only after another build.
     */
    @Override
    public void buildContent() {
        final HostActivity ha = scheduleContentRefresh();
        if (ha == null) {
            return;
        }

        CardListView clv = getContentView();

        final Activity a = getActivity();
        assert a != null;

        Resources r = getResources();
        final int verticalMargin = r.getDimensionPixelSize(R.dimen.card_vertical_margin);
        final int horizontalMargin = r.getDimensionPixelSize(R.dimen.card_horizontal_margin);

        final AppData appData = ha.getAppEntry();
        // Holds isUserApp(), not a system-app flag. False means a bare process.
        final boolean system = ha.isUserApp();
        final boolean archive = (ha.getArchivePath() != null);
        final String label = ha.getLabel();
        // A value of -1 leaves the last-usage row out of the info table.
        final long lastUsage = ha.getStorageSize();
        int pkgTypeId;
        // Example: a non-archive user-app entry whose app data has systemFlag set but not
        // systemApp gets the plain system type. An entry with no app data gets the system-process
        // type from either of the last two branches.
        if (archive) {
            pkgTypeId = R.string.app_value_package_type_archive;
        } else if (system) {
            if (appData != null) {
                if (appData.systemApp) {
                    pkgTypeId = R.string.app_value_package_type_system_core;
                } else if (appData.systemFlag) {
                    pkgTypeId = R.string.app_value_package_type_system;
                } else {
                    pkgTypeId = R.string.app_value_package_type_user;
                }
            } else {
                pkgTypeId = R.string.app_value_package_type_system_process;
            }
        } else {
            pkgTypeId = R.string.app_value_package_type_system_process;
        }

        clv.addCard(new CardRenderer() {

            @Override
            public void render(CardView v) {
                FrameLayout fl = new FrameLayout(a);
                // The vertical padding is half the 24dp horizontal padding.
                int padding = LayoutHelper.dpToPixels(a, 24);
                int paddingFour = padding / 2;
                fl.setPadding(padding, paddingFour, padding, paddingFour);
                v.addView(fl);

                LayoutInflater layoutInflater = LayoutInflater.from(a);
                layoutInflater.inflate(R.layout.layout_app, fl);
                ImageView appIcon = (ImageView) v.findViewById(R.id.app_icon);
                TextView appTitle = (TextView) v.findViewById(R.id.app_title);
                TextView appDescription = (TextView) v.findViewById(R.id.app_description);

                appTitle.setText(label);

                // Bare processes and entries without app data get the default icon and a process
                // label in place of the package name.
                if (!system || (appData == null)) {
                    appIcon.setImageResource(R.drawable.ic_app_default);
                    appDescription.setText(R.string.app_value_package_type_system_process);
                } else {
                    appIcon.setImageDrawable(icon);
                    appDescription.setText(appData.getPackageName());
                }
            }
        });

        if ((appData != null) && appData.needsStoragePermission()) {
            clv.addCard(new CardRenderer() {

                @Override
                public void render(CardView v) {
                    TextView tv = new TextView(a);
                    int padding = LayoutHelper.dpToPixels(a, 10);
                    tv.setText(R.string.app_warning_unrestricted);
                    tv.setTextColor(r.getColor(R.color.app_text_unrestricted_dark));
                    tv.setPadding(padding, padding / 2, padding, padding / 2);
                    v.addView(tv);
                }
            });
        }

        final int pkgType = pkgTypeId;
        // Only user apps get the spinner card, matching loadVersions(), which builds a list only
        // for them.
        if (ha.isUserApp()) {
            clv.addCard(new CardRenderer() {

                @Override
                public void render(CardView v) {
                    if (versionSpinner.getParent() != null) {
                        ((ViewGroup) versionSpinner.getParent()).removeView(versionSpinner);
                    }
                    v.addView(versionSpinner);
                }
            });
        }

        clv.addCard(new CardRenderer() {

            @Override
            public void render(CardView v) {
                PaddedInfoTable infoTable = new PaddedInfoTable(a);
                infoTable.addRow(R.string.app_key_package_type, pkgType);
                v.addView(infoTable);

                // Archives omit the install-specific rows: APK path, data path, uid, first-install
                // time and enabled state. Their date row is labelled as the archive date instead
                // of the last update.
                if (system && (appData != null)) {
                    if (!archive) {
                        infoTable.addRow(R.string.app_key_apk_path, appData.sourceDir);
                        infoTable.addRow(R.string.app_key_data_path, appData.dataDir);
                        infoTable.addRow(R.string.app_key_uid, String.valueOf(appData.uid));
                    }
                    infoTable.addRow(R.string.app_key_shared_user_id, (appData.sharedUserId == null ? r
                            .getString(R.string.generic_not_defined) : appData.sharedUserId));
                    infoTable.addRow(R.string.app_key_version_code, String.valueOf(appData.getVersionCode()));
                    infoTable.addRow(R.string.app_key_version, appData.versionName);
                    infoTable.addRow(R.string.app_key_target_sdk, String.valueOf(appData.targetSdkVersion));
                    if (!archive) {
                        infoTable.addRow(R.string.app_key_first_install, FormatUtils.formatRelativeTime(a, appData.installTime, true));
                    }
                    infoTable.addRow(archive ? R.string.app_key_archive_date : R.string.app_key_last_update, FormatUtils.formatRelativeTime(a,
                            appData.lastModified, true));
                    if (lastUsage != -1) {
                        infoTable.addRow(R.string.app_key_last_usage, FormatUtils.formatRelativeTime(a, lastUsage, true));
                    }
                    if (!archive) {
                        if (appData.isEnabled()) {
                            infoTable.addRow(R.string.app_key_enabled_state, FlagLabels.enabledLabel(a, AppDetailFragment.this.getString(R.string.app_value_enabled_suffix)));
                        } else {
                            infoTable.addRow(R.string.app_key_enabled_state, FlagLabels.disabledLabel(a, AppDetailFragment.this.getString(R.string.app_value_disabled_suffix)));
                        }
                    }
                }
            }
        });

        // Each feature that the app also holds as a permission gets a warning-coloured "required"
        // suffix.
        if (system && (appData != null) && (appData.featureNames.length > 0)) {
            clv.addText(getString(R.string.app_heading_features));
            clv.addCard(new CardRenderer() {

                @Override
                public void render(CardView v) {
                    PaddedInfoTable infoTable = new PaddedInfoTable(a);
                    String[] features = appData.featureNames;
                    for (String feature : features) {
                        if (appData.hasPermission(feature)) {
                            SpannableStringBuilder ssb = new SpannableStringBuilder(feature);
                            ssb.append(" ");
                            TextSpans.appendSpan(ssb, r.getString(R.string.app_value_required_suffix), new ForegroundColorSpan(
                                    r.getColor(R.color.colorWarning)));
                            infoTable.addTextRow(ssb);
                        } else {
                            infoTable.addTextRow(feature);
                        }
                    }
                    v.addView(infoTable);
                }
            });
        }

        final ProcessDescription description = ProcessDescriptions.getDescription(a, ha.getProcessKey());
        // A zero resource id means there is no description text, so both the header and the card
        // are skipped.
        if ((description != null) && (description.descriptionResId != 0)) {
            clv.addText(getString(R.string.process_description_header));
            clv.addCard(new CardRenderer() {

                @Override
                public void render(CardView v) {
                    TextView tv = new TextView(a);
                    tv.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                    tv.setText(description.descriptionResId);
                    v.addView(tv);
                }
            });
        }

        clv.updateAdapter();
    }

    /**
     * The spinner starts disabled with a single loading entry until populateSpinner() swaps in the
     * version list and enables it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final android.support.v4.app.FragmentActivity a = getActivity();
        assert a != null;

        versionSpinner = new AppCompatSpinner(a, null, R.attr.dropdownStyle);
        versionSpinner.setAdapter(new ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item,
                new String[] { getString(R.string.generic_loading) }));
        versionSpinner.setEnabled(false);

        handler = new Handler();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(a);
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter(HostActivity.ACTION_APP_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate() before calling super.
        broadcastManager.unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Wraps one archived package, or null for the installed copy. ArrayAdapter shows its
     * toString() text in the spinner.
     */
    private class VersionEntry implements Comparable {
        private final ArchivePackage source;

        private VersionEntry(ArchivePackage source) {
            this.source = source;
        }

        /**
         * Sorts by version code, descending. For codes 3 and 5, comparing 3 to 5 gives 5 - 3 = 2,
         * so 3 sorts after 5. It is only called by the sort, which runs before the null-source
         * entry is added.
         */
        public int compareTo(Object toCompareObj) {
            VersionEntry toCompare = (VersionEntry) toCompareObj;

            /*
             * Reverse sort - highest code gets highest rank (lowest index).
             */
            return toCompare.source.versionCode - source.versionCode;
        }

        @Override
        public String toString() {
            Resources r = AppDetailFragment.this.getResources();
            if (source == null) {
                return r.getString(R.string.app_version_installed);
            }
            return r.getString(R.string.app_version_archive, source.versionName, source.versionCode);
        }
    }

}
