/*
 * Shows a row of four live meters: network name with receive and transmit rates, battery level
 * with charging state, memory use and storage use, all built in code by the constructor.
 * updateStatus posts a coalesced refresh of the network and battery parts. loadMemoryStats reads
 * memory and per-root storage figures on the calling thread and posts the pie updates.
 * setSweepAnimation drives a sweep that sets sweepActive, which stops loadMemoryStats from pushing
 * pie values until resetMeters clears it and applies the last computed values; those two methods
 * write the views directly on the caller's thread.
 */
package nextapp.sp.ui.overview;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import nextapp.sp.R;
import nextapp.sp.hardware.BatteryStatus;
import nextapp.sp.hardware.MemoryInfo;
import nextapp.sp.hardware.NetStats;
import nextapp.sp.storage.FilesystemStats;
import nextapp.sp.storage.StorageRoot;
import nextapp.sp.storage.StorageRoots;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.view.meter.PieIndicator;
import nextapp.sp.ui.view.process.BatteryMeter;
import nextapp.sp.ui.view.process.NetworkUsageView;
import nextapp.sp.util.FormatUtils;
import nextapp.sp.util.Util;

public class StatusOverviewCard extends CardView {

    /**
     * Guarded by the handler's lock in updateStatus: it is set when a refresh is queued and
     * cleared when that refresh runs, so many calls before the run produce one post.
     */
    private boolean refreshPending;
    /**
     * Last SSID shown, so the text is rebuilt only when the network changes.
     */
    private String lastNetworkName;
    private final ActivityManager activityManager;
    private final StorageRoots storageVolumes;
    private final TextView networkView;
    private final BatteryMeter batteryMeter;
    private final TextView batteryStatusView;
    private final PieIndicator memoryIndicator;
    private final PieIndicator storageIndicator;
    private final NetworkUsageView processMeter;
    private final Handler handler;

    /**
     * Latest computed pie values, written by loadMemoryStats and reapplied by resetMeters; because
     * they start at zero, a reset before any load shows empty pies.
     */
    private float[] memoryPieValues = new float[]{0f, 0f};
    private float[] storagePieValues = new float[]{0f, 0f};

    /**
     * True while a sweep runs; loadMemoryStats then updates only the pie texts.
     */
    private boolean sweepActive = false;

    /**
     * Used fractions from 0 to 1; in the sweep's falling half, each pie stops moving once the
     * sweep drops to that level.
     */
    private float memoryFraction = 0f;
    private float storageFraction = 0f;

    public StatusOverviewCard(Context context) {
        this(context, null);
    }

    public StatusOverviewCard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, R.attr.cardStyle);
        // In the layout editor preview the ActivityManager and storage roots are not fetched, both
        // fields stay null, and the storage pie falls back to two fixed colors.
        if (isInEditMode()) {
            activityManager = null;
            storageVolumes = null;
        } else {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            StorageRoots.reinitialize(context);
            storageVolumes = StorageRoots.getInstance(context);
        }
        handler = new Handler();

        LinearLayout mainLayout = new LinearLayout(context);
        addView(mainLayout);

        Resources r = getResources();

        // Base spacing of 8dp; the meters' right margins are three quarters of it in integer
        // pixels, so 16px gives 12px.
        int p = LayoutHelper.dpToPixels(context, 8);

        FrameLayout networkLayout = new FrameLayout(context);
        LinearLayout.LayoutParams llp = LayoutHelper.createWeightedLinearLayoutParams(true, true, 1);
        llp.leftMargin = p;
        llp.rightMargin = p;
        networkLayout.setLayoutParams(llp);
        mainLayout.addView(networkLayout);

        TextView networkLabelView = new TextView(context);
        networkLabelView.setTextSize(10);
        networkLabelView.setText(R.string.overview_status_label_network);
        networkLabelView.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams fllp = LayoutHelper.createFrameLayoutParams(false, false);
        fllp.width = r.getDimensionPixelSize(R.dimen.pie_meter_dual_size);
        networkLabelView.setLayoutParams(fllp);
        networkLayout.addView(networkLabelView);

        // Sits at the bottom of the same FrameLayout as the label and the rate view, kept to one
        // line and cut with an ellipsis so a long SSID keeps the fixed width.
        networkView = new TextView(context);
        networkView.setTextSize(10);
        networkView.setSingleLine();
        networkView.setEllipsize(TextUtils.TruncateAt.END);
        fllp = LayoutHelper.createFrameLayoutParams(false, false);
        fllp.width = r.getDimensionPixelSize(R.dimen.pie_meter_dual_size);
        fllp.gravity = Gravity.BOTTOM;
        networkView.setLayoutParams(fllp);
        networkLayout.addView(networkView);

        processMeter = new NetworkUsageView(context);
        fllp = LayoutHelper.createFrameLayoutParams(false, false);
        fllp.gravity = Gravity.CENTER_VERTICAL;
        processMeter.setLayoutParams(fllp);
        networkLayout.addView(processMeter);

        LinearLayout batteryLayout = new LinearLayout(context);
        batteryLayout.setOrientation(LinearLayout.VERTICAL);
        llp = LayoutHelper.createLinearLayoutParams(false, false);
        llp.rightMargin = p * 3 / 4;
        batteryLayout.setLayoutParams(llp);
        mainLayout.addView(batteryLayout);

        TextView batteryLabelView = new TextView(context);
        batteryLabelView.setTextSize(10);
        batteryLabelView.setText(R.string.overview_status_label_battery);
        llp = LayoutHelper.createLinearLayoutParams(false, false);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        batteryLabelView.setLayoutParams(llp);
        batteryLayout.addView(batteryLabelView);

        batteryMeter = new BatteryMeter(context);
        llp = LayoutHelper.createLinearLayoutParams(false, false);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        batteryMeter.setLayoutParams(llp);
        batteryLayout.addView(batteryMeter);

        batteryStatusView = new TextView(context);
        batteryStatusView.setTextSize(10);
        batteryStatusView.setGravity(Gravity.CENTER_HORIZONTAL);
        fllp = LayoutHelper.createFrameLayoutParams(false, false);
        fllp.width = r.getDimensionPixelSize(R.dimen.pie_meter_dual_size);
        fllp.gravity = Gravity.BOTTOM;
        batteryStatusView.setLayoutParams(fllp);
        batteryLayout.addView(batteryStatusView);

        memoryIndicator = new PieIndicator(context);
        memoryIndicator.setLabelColor(r.getColor(R.color.meter_memory_text));
        memoryIndicator.setLabelText(r.getString(R.string.overview_status_label_memory));
        memoryIndicator.setPieColors(new int[]{r.getColor(R.color.meter_memory_used), r.getColor(R.color.meter_generic_unused)});
        llp = LayoutHelper.createLinearLayoutParams(false, false);
        llp.rightMargin = p * 3 / 4;
        memoryIndicator.setLayoutParams(llp);
        mainLayout.addView(memoryIndicator);

        storageIndicator = new PieIndicator(context);
        storageIndicator.setLabelColor(r.getColor(R.color.meter_storage_text));
        storageIndicator.setLabelText(r.getString(R.string.overview_status_label_storage));
        int[] colors;
        // The color order must match the values array built in loadMemoryStats: with two roots,
        // the used color for root 0 and for root 1 come first, followed by two unused colors.
        if (storageVolumes != null && !isInEditMode()) {
            StorageRoot[] roots = storageVolumes.getRoots();
            // Used colors for each root first, followed by the unused colors.
            colors = new int[roots.length * 2];
            for (int i = 0; i < roots.length; i++) {
                colors[i] = r.getColor(roots[i].getConsumptionType() == StorageRoot.ConsumptionType.USER_INTERNAL ? R.color.meter_storage_internal_used : R.color.meter_storage_external_used);
                colors[roots.length + i] = r.getColor(R.color.meter_generic_unused);
            }
            storageIndicator.setPieColors(colors);
        } else {
            // Reached only in the editor preview, where storageVolumes is null.
            colors = new int[]{r.getColor(R.color.meter_storage_internal_used), r.getColor(R.color.meter_storage_internal_free)};
            storageIndicator.setPieColors(colors);
        }
        llp = LayoutHelper.createLinearLayoutParams(false, false);
        llp.rightMargin = p * 3 / 4;
        storageIndicator.setLayoutParams(llp);
        mainLayout.addView(storageIndicator);
    }

    /**
     * Ends sweep mode and shows the values the last loadMemoryStats computed, so a pie left
     * partway through the sweep snaps to the real figure.
     */
    public void resetMeters() {
        sweepActive = false;
        batteryMeter.refresh();
        memoryIndicator.setValues(memoryPieValues);
        storageIndicator.setValues(storagePieValues);
        processMeter.refresh();
    }

    public void updateStatus() {
        // The lock turns the check and set of refreshPending into one step when several threads
        // call at once.
        synchronized (handler) {
            if (refreshPending) return;
            refreshPending = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    String networkName = BatteryStatus.wifiSsid;
                    // A null SSID clears the text instead of showing an icon with no name.
                    if (!Util.equalsNullSafe(lastNetworkName, networkName)) {
                        lastNetworkName = networkName;
                        if (networkName == null) {
                            networkView.setText(null);
                        } else {
                            networkView.setText(TextSpans.createIconPrefix(getContext(), R.drawable.ic_network_small, networkName));
                        }
                    }
                    batteryStatusView.setText(BatteryStatus.plugged ? R.string.live_status_battery_charging : R.string.live_status_battery_discharging);
                    batteryMeter.refresh();
                    processMeter.setRates(NetStats.rxRate, NetStats.txRate);
                    refreshPending = false;
                }
            });
        }
    }

    public void loadMemoryStats() {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Reads memory on the calling thread; activityManager and storageVolumes are null in the
        // editor preview, so this method needs a running device.
        activityManager.getMemoryInfo(memoryInfo);

        // Percent of MemoryInfo.totalMemory: 1 GiB available out of 4 GiB gives 25 available, 75
        // used and a memoryFraction of 0.75.
        float availPercent = memoryInfo.availMem * 100f / MemoryInfo.totalMemory;
        final float usedPercent = 100 - availPercent;

        final float[] memoryValues = memoryPieValues = new float[]{usedPercent, availPercent};
        memoryFraction = usedPercent / 100;

        StorageRoot[] roots = storageVolumes.getRoots();
        // Used bytes for each root first, followed by the available bytes.
        final float[] storageValues = new float[roots.length * 2];

        long totalSpaceAvailable = 0;
        long totalSpaceConsumed = 0;

        // A root whose statistics throw keeps zero used and available values and adds nothing to
        // the totals.
        for (int i = 0; i < roots.length; i++) {
            try {
                FilesystemStats stats = new FilesystemStats(roots[i].getPath());
                storageValues[i] = stats.usedBytes;
                storageValues[roots.length + i] = stats.availableBytes;
                totalSpaceAvailable += stats.availableBytes;
                totalSpaceConsumed += stats.usedBytes;
            } catch (IOException ex) {
                // Statistics unavailable for this root; leave its values at zero.
            }
        }

        // Stored before posting, so a resetMeters that runs before the post can already show the
        // new storage values.
        storagePieValues = storageValues;
        final long availTotal = totalSpaceAvailable;
        final long usedTotal = totalSpaceConsumed;

        synchronized (handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Resources res = getResources();

                    // During a sweep only the texts change; resetMeters later applies the stored
                    // values.
                    if (!sweepActive) memoryIndicator.setValues(memoryValues);
                    memoryIndicator.setInsideText((int) usedPercent + "%");
                    memoryIndicator.setStatusText(FormatUtils.formatSizeUnits(memoryInfo.availMem, true)
                            + " " + res.getString(R.string.overview_status_suffix_free));

                    float storagePercent = 0;
                    // With no readable root the percent stays 0 and storageFraction keeps its
                    // previous value; otherwise 30 GB used and 10 GB free gives 75 and 0.75.
                    if (availTotal + usedTotal > 0) {
                        storagePercent = usedTotal * 100f / (availTotal + usedTotal);
                        storageFraction = storagePercent / 100;
                    }

                    if (!sweepActive) storageIndicator.setValues(storageValues);
                    storageIndicator.setInsideText((int) storagePercent + "%");
                    storageIndicator.setStatusText(FormatUtils.formatSizeUnits(availTotal, true) + " "
                            + res.getString(R.string.overview_status_suffix_free));
                }
            });
        }
    }

    @Keep
    public void setSweepAnimation(float fraction) {
        sweepActive = true;

        float sweepFraction;
        if (fraction < 0.5f) {
            sweepFraction = fraction * 2;
            float[] values = new float[]{sweepFraction, 1f - sweepFraction};
            batteryMeter.setRingValue((int) (sweepFraction * 100));
            memoryIndicator.setValues(values);
            storageIndicator.setValues(values);
        } else {
            // Mirrors the first half, so sweepFraction falls from 1 at fraction 0.5 to 0 at
            // fraction 1.
            sweepFraction = (1f - fraction) * 2;
            float[] values = new float[]{sweepFraction, 1f - sweepFraction};
            float batteryPercent = sweepFraction * 100;
            // The battery ring stops at the current level: at level 40, a sweep of 0.3 gives 30,
            // which is below 40, so the ring holds at 40.
            batteryMeter.setRingValue(batteryPercent >= BatteryStatus.batteryLevel ? (int) batteryPercent : BatteryStatus.batteryLevel);
            // A pie follows the sweep down only while the sweep is above its measured fraction,
            // then stays at the last sweep value until resetMeters runs: with a memoryFraction of
            // 0.6, a sweep of 0.62 updates the pie but 0.58 does not.
            if (sweepFraction > memoryFraction) memoryIndicator.setValues(values);
            if (sweepFraction > storageFraction) storageIndicator.setValues(values);
        }
        // The network view gets the sweep value in both halves, with no floor.
        processMeter.setSweepFraction(sweepFraction);
    }
}
