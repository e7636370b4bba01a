/*
 * Shows per-process wake data for a time range as a list: a wake-lock column chart, a pair of pie
 * meters, then one row per process. computeConsumption queries power consumption over the range,
 * keeps countable entries with a nonzero cpuUsage or wakeCount, and stores histograms for the
 * first ten kept entries in packageStats. HistoryAdapter then receives the list and a total
 * through setData. The chart reads those histograms by name, the summary splits wakeCount into up
 * to eleven pie slices, and each row shows a wake-lock count from cpuUsage, a duration and a share
 * of the total.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.License;
import nextapp.sp.R;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.history.PowerConsumption;
import nextapp.sp.history.RecordException;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.chart.ChargeDataSource;
import nextapp.sp.ui.view.meter.PieMeter;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.util.FormatUtils;
import nextapp.sp.util.LongRange;

public class ProcessHistoryFragment extends AppConsumptionFragment {

    /**
     * Returns a new fragment; isSupported defers to License.canReadProcessStats.
     */
    public static ProcessHistoryFragment buildLayout() {
        return new ProcessHistoryFragment();
    }

    public static boolean isSupported(Context context) {
        return License.canReadProcessStats(context);
    }

    private class HistoryAdapter extends ConsumptionAdapter<PowerConsumption> {
        // Chart and summary rows precede the process rows.
        private final int headerCount = 2;
        /**
         * Denominator for the row percentages and the total meter, replaced on each setData.
         */
        private long totalValue;

        private class WakeLockChartHolder extends RecyclerView.ViewHolder {
            private final WakeLockChartView chartView;

            WakeLockChartHolder(WakeLockChartView chartView) {
                super(chartView);
                this.chartView = chartView;
            }

            /**
             * Collects histograms for at most the first ten list entries, matching the ten that
             * computeConsumption stores; map.get yields null for a name with no stored histogram.
             * Nothing is drawn while host is null.
             */
            void bindPieData(List<PowerConsumption> list) {
                HistoryInterface historyInterface = host;
                if (historyInterface == null) {
                    return;
                }
                Map<String, SampleHistogram> map = packageStats;
                SampleHistogram[] histogramArray = new SampleHistogram[Math.min(10, list.size())];
                int idx = 0;
                for (PowerConsumption powerConsumption : list) {
                    histogramArray[idx] = map.get(powerConsumption.name);
                    idx++;
                    // Stops once the array is full, so lists longer than ten never write past it.
                    if (idx >= histogramArray.length) {
                        break;
                    }
                }
                chartView.plot.setData(new ChargeDataSource(historyInterface.getHistoryStore().cellSample, histogramArray, resources.getColor(R.color.meter_pie_medium), colors));
            }
        }

        private class PieSummaryHolder extends RecyclerView.ViewHolder {
            private final PieSummaryView summaryView;

            private PieSummaryHolder(PieSummaryView summaryView) {
                super(summaryView);
                this.summaryView = summaryView;
            }

            /**
             * Example: total 1000 and a wakeCount sum of 250 give segments {250, 750} and
             * formatPercent(25); a sum of 50 gives 0.05, not above 0.1, so formatPercentOneDecimal
             * is used.
             */
            private void bindSummary(List<PowerConsumption> list, long total) {
                // The first ten entries get their own slot; the rest are summed into the last one.
                float[] values = new float[11];
                float num = 0.0f;
                int idx = 0;
                for (PowerConsumption powerConsumption : list) {
                    if (idx < 10) {
                        values[idx] = (float) powerConsumption.wakeCount;
                    } else {
                        values[values.length - 1] += (float) powerConsumption.wakeCount;
                    }
                    num += (float) powerConsumption.wakeCount;
                    idx++;
                }
                summaryView.appMeter.setValues(values);
                // The sum is capped at total so the used segment never exceeds the whole ring.
                float f4 = Math.min(num, (float) total);
                float f5 = f4 / ((float) total);
                float[] segments = {f4, ((float) total) - f4};
                summaryView.totalMeter.setInsideText(f5 > 0.1f ? TextSpans.formatPercent(f5 * 100.0f) : TextSpans.formatPercentOneDecimal(f5 * 100.0f));
                summaryView.totalMeter.setValues(segments);
            }
        }

        private class PieSummaryView extends CardView {
            private final PieMeter appMeter;
            private final PieMeter totalMeter;

            private PieSummaryView(Context context) {
                // Puts the labelled total meter and the per-app meter side by side in a horizontal
                // container, both aligned to the bottom.
                super(context, null, R.attr.cardStyle);

                LinearLayout container = new LinearLayout(activity);
                FrameLayout.LayoutParams layoutParams = LayoutHelper.createFrameLayoutParams(false, false);
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                container.setLayoutParams(layoutParams);
                addView(container);

                LinearLayout vsi2 = new LinearLayout(activity);
                vsi2.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams vsi2Params = LayoutHelper.createLinearLayoutParamsWithMargins(false, margin, 0, margin, 0);
                vsi2Params.gravity = Gravity.BOTTOM;
                vsi2.setLayoutParams(vsi2Params);
                container.addView(vsi2);

                TextView label = new TextView(activity);
                label.setText(R.string.history_processor_total);
                LinearLayout.LayoutParams labelParams = LayoutHelper.createLinearLayoutParams(false, false);
                labelParams.gravity = Gravity.CENTER_HORIZONTAL;
                label.setLayoutParams(labelParams);
                vsi2.addView(label);

                totalMeter = new PieMeter(activity);
                totalMeter.setStartAngle(-90.0f);

                // Sizes scale with margin: with margin 8 the total meter is 80, the app meter 96,
                // and both rings 12 thick.
                totalMeter.setSize(margin * 10);
                totalMeter.setThickness((3 * margin) / 2);

                totalMeter.setColors(new int[]{resources.getColor(R.color.meter_pie_light), resources.getColor(R.color.meter_generic_unused)});
                totalMeter.setInsideTextSize(18f);
                totalMeter.setInsideTextTypeface(TextSpans.sansSerifLightTypeface);

                LinearLayout.LayoutParams totalMeterParams = LayoutHelper.createLinearLayoutParams(false, false);
                totalMeterParams.gravity = Gravity.CENTER_HORIZONTAL;
                totalMeter.setLayoutParams(totalMeterParams);

                vsi2.addView(totalMeter);

                appMeter = new PieMeter(activity);
                appMeter.setStartAngle(-90f);
                appMeter.setColors(colors);
                appMeter.setSize(margin * 12);
                appMeter.setThickness((3 * margin) / 2);

                LinearLayout.LayoutParams meterParams = LayoutHelper.createLinearLayoutParamsWithMargins(false, margin, 0, margin, 0);
                meterParams.gravity = Gravity.BOTTOM;
                appMeter.setLayoutParams(meterParams);

                container.addView(appMeter);
            }
        }

        private class ProcessHolder extends AppViewHolder {

            ProcessHolder(View view) {
                super(view);
            }

            /**
             * The detail line joins a plural wake-lock label for cpuUsage with a duration from
             * wakeCount; when total is 0 the duration is left out and the percent is 0, so
             * lessThanLabel is shown.
             */
            void bindRow(PowerConsumption powerConsumption, int row, long total) {
                float percent;
                super.bind(powerConsumption, row);
                StringBuilder builder = new StringBuilder();
                builder.append(resources.getQuantityString(R.plurals.wakelocks, powerConsumption.cpuUsage, numberFormat.format(powerConsumption.cpuUsage)));

                if (total > 0) {
                    builder.append("; ");
                    // wakeCount is divided by 1000 before formatting as a duration; values below
                    // 1000 print <1s instead.
                    if (powerConsumption.wakeCount / 1000 < 1) {
                        builder.append("<1s");
                    } else {
                        builder.append(FormatUtils.formatDuration(powerConsumption.wakeCount / 1000));
                    }
                    // Example: wakeCount 1500 of total 60000 gives 2.5, above 0.3, so one decimal
                    // is shown; 0.05 uses two decimals and anything under 0.01 shows
                    // lessThanLabel.
                    percent = (powerConsumption.wakeCount * 100.0f) / ((float) total);
                } else {
                    percent = 0.0f;
                }
                if (percent >= 100.0f) {
                    usageView.setText(TextSpans.formatPercent(percent));
                } else if (percent > 0.3f) {
                    usageView.setText(TextSpans.formatPercentOneDecimal(percent));
                } else if (percent >= 0.01f) {
                    usageView.setText(TextSpans.formatPercentTwoDecimals(percent));
                } else {
                    usageView.setText(lessThanLabel);
                }
                detailView.setText(builder);
            }
        }

        private List<PowerConsumption> items;

        private HistoryAdapter() {
            items = Collections.emptyList();
        }

        @Override
        public int getItemCount() {
            return headerCount + items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (position) {
                case 0:
                    ((WakeLockChartHolder) holder).bindPieData(items);
                    return;

                case 1:
                    ((PieSummaryHolder) holder).bindSummary(items, totalValue);
                    return;

                default:
                    ProcessHolder processHolder = (ProcessHolder) holder;
                    List<PowerConsumption> list = items;
                    int idx = position - headerCount;
                    processHolder.bindRow(list.get(idx), idx, totalValue);
                    return;
            }
        }

        @Override
        void setData(List<PowerConsumption> list, long j) {
            // Both counts include the two header rows. For example, 5 old items and 3 new ones
            // give 7 and 5, leading to notifyItemRangeRemoved(5, 2) and then notifyItemRangeChanged(0, 5).
            int prevCount = headerCount + items.size();
            int newCount = headerCount + list.size();
            // Stored before the notifications so rows rebound afterwards use the new total.
            totalValue = j;
            items = list;
            if (prevCount < newCount) {
                notifyItemRangeInserted(prevCount, newCount - prevCount);
            } else if (prevCount > newCount) {
                notifyItemRangeRemoved(newCount, prevCount - newCount);
            }
            // Positions present both before and after, headers included, are rebound so the chart
            // and meters refresh even when the size is unchanged.
            notifyItemRangeChanged(0, Math.min(prevCount, newCount));
        }

        @Override
        public int getItemViewType(int i) {
            if (i != 0) {
                return i != 1 ? 1 : 2;
            } else {
                return 3;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            if (i == 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_process_card, viewGroup, false);
                return new ProcessHolder(view);
            } else if (i == 2) {
                PieSummaryView pieSummaryView = new PieSummaryView(viewGroup.getContext());
                pieSummaryView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new PieSummaryHolder(pieSummaryView);
            } else if (i == 3) {
                WakeLockChartView wakeLockChartView = new WakeLockChartView(viewGroup.getContext());
                wakeLockChartView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new WakeLockChartHolder(wakeLockChartView);
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Histograms of the charted entries, keyed by process name; replaced as a whole by
     * computeConsumption and read by WakeLockChartHolder.
     */
    private Map<String, SampleHistogram> packageStats = Collections.emptyMap();

    /**
     * Formats the wake-lock count in process rows with the default locale's number format.
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    private class WakeLockChartView extends ChartsView {
        private final ColumnPlot plot = new ColumnPlot(activity);

        WakeLockChartView(Context context) {
            super(context);
            plot.setTitle(R.string.historychart_wake_lock);
            plot.setHeight(LayoutHelper.dpToPixels(activity, 100));
            plot.setYAxis(ChargeDataSource.createChargeAxis(activity));
            addPlot(plot);
        }
    }

    @Override
    List<PowerConsumption> computeConsumption(LongRange range, boolean z) {
        HistoryInterface historyInterface = host;
        if (historyInterface == null) {
            return null;
        }
        try {
            Set<PowerConsumption> consumptionSet = helper.getPowerConsumption(range.start, range.end, false, true);
            List<PowerConsumption> computedList = new ArrayList<>(consumptionSet.size());
            // idx counts only kept entries, so histograms go to the first ten entries in the set's
            // iteration order that pass the filter.
            int idx = 0;
            Map<String, SampleHistogram> map = new HashMap<>();
            for (PowerConsumption powerConsumption : consumptionSet) {
                if (BatteryStats.isCountable(powerConsumption.name) && (powerConsumption.cpuUsage != 0 || powerConsumption.wakeCount != 0)) {
                    // Histograms are only needed for the charted top entries.
                    if (idx < 10) {
                        map.put(powerConsumption.name, historyInterface.getHistoryStore().getCategorySample(powerConsumption.name));
                    }
                    computedList.add(powerConsumption);
                    idx++;
                }
            }
            // Replaces the previous map, dropping histograms for entries no longer among the first
            // ten.
            packageStats = map;
            return computedList;
        } catch (RecordException e) {
            Log.e(AppConstants.LOG_TAG, "Error querying database.", e);
            return null;
        }
    }

    @Override
    ConsumptionAdapter<PowerConsumption> createAdapter() {
        // Each call creates an adapter with an empty list, so only the two header rows exist until
        // setData is called.
        return new HistoryAdapter();
    }
}
