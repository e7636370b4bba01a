/*
 * Collects, for one app flagged by AppUsageSummary, what ProcessAlertView shows: label, icon, the
 * packages behind it and up to four chart sources. All work happens in the constructor, which
 * AlertsPage calls on its worker thread before binding the result on the main thread. The chart
 * fields stay null when the summary has no details for that kind of data, so readers must allow
 * for null.
 */
package nextapp.sp.ui.analysis;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import nextapp.sp.R;
import nextapp.sp.history.AppUsageSummary;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.ProcessSampleSeries;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.ProcessLabels;
import nextapp.sp.ui.chart.ChargeDataSource;
import nextapp.sp.ui.chart.CurrentDataSource;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.chart.ProcessPlotSource;
import nextapp.sp.ui.view.plot.ColumnData;

/**
 * One app that AppUsageSummary scored above the threshold, with its label, icon, packages and the
 * charts of its process and power history over the summary's window.
 */
class ProcessAlert {
    final AppUsageSummary.AppUsage info;
    final String label;
    final Drawable icon;
    final Collection<String> processes;
    /**
     * usageData and overrideData are null when getUsageDetails returns null; powerData and
     * wakeLockData are null when getProcessDetails returns null.
     */
    ColumnData usageData;
    ColumnData powerData;
    ColumnData wakeLockData;
    ColumnData overrideData;

    /**
     * history and total must span the summary's window in the same number of bins as resolution.
     */
    ProcessAlert(Context context, PackageRegistry registry, AppUsageSummary.AppUsage info,
            HistorySeries history, SampleHistogram total, int resolution) {
        Resources resources = context.getResources();
        this.info = info;
        label = ProcessLabels.getLabel(context, registry, info.key);
        String packageName = ProcessLabels.getPackageName(registry, info.key);
        int iconRes = ProcessLabels.getIconRes(registry, info.key);
        // Uses the package's own icon when the key maps to a package; otherwise the key's icon
        // resource, with ic_app_default when that resource id is 0.
        icon = packageName != null ? registry.getAppIcon(packageName)
                : resources.getDrawable(iconRes == 0 ? R.drawable.ic_app_default : iconRes);

        // An app key gives its own package alone; a shared-user-id key gives every package of that
        // uid, or none when the registry has none; any other key type gives an empty set.
        switch (info.key.type) {
            case PROCESS_APP:
                processes = Collections.singleton(info.key.packageName);
                break;
            case PROCESS_SHARED_USER_ID:
                Set<String> packages = registry.getPackageNames(registry.getUid(info.key.packageName));
                processes = packages == null ? Collections.<String>emptySet() : packages;
                break;
            default:
                processes = Collections.emptySet();
                break;
        }

        // appColor marks this app in every chart and otherColor marks everything else.
        int appColor = resources.getColor(R.color.analysis_plot_app);
        int otherColor = resources.getColor(R.color.analysis_plot_app_other);
        ProcessSampleSeries usage = info.getUsageDetails(context, resolution);
        if (usage != null) {
            // Plots the app's usage as a share of the whole history, in the same bins as history.
            usageData = new PercentDataSource(history, new ProcessSampleSeries[] { usage }, otherColor,
                    new int[] { appColor }, false);
            overrideData = new ProcessPlotSource(history, usage, MeterColors.getInstance(context));
        }
        SampleHistogram power = info.getProcessDetails(context, resolution);
        if (power != null) {
            // Both power charts compare this app's histogram with the total histogram, so total
            // and the app's details must share one bin layout.
            powerData = new CurrentDataSource(total, new SampleHistogram[] { power }, otherColor,
                    new int[] { appColor });
            wakeLockData = new ChargeDataSource(total, new SampleHistogram[] { power }, otherColor,
                    new int[] { appColor });
        }
    }
}
