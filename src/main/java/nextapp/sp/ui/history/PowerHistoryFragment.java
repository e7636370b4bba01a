/*
 * Shows per-app power use for the chosen window as a list: a column chart, an overview card with
 * charge and discharge rates and a pie, and then one card per app. computeConsumption queries the
 * inherited helper, keeps only countable entries, and stores a histogram for the first ten of them
 * in appStats, which the chart later reads by name. PowerCardAdapter holds the latest list and its
 * total and places the two header cards ahead of the app cards. Each holder formats its own slice
 * of that data.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.PowerConsumption;
import nextapp.sp.history.RecordException;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.chart.CurrentDataSource;
import nextapp.sp.ui.view.meter.PieMeter;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.util.FormatUtils;
import nextapp.sp.util.LongRange;

public class PowerHistoryFragment extends AppConsumptionFragment {
    /**
     * Starts empty so a chart bound before the first query gets null histograms instead of
     * failing. Each successful query replaces the whole map.
     */
    private Map<String, SampleHistogram> appStats = Collections.emptyMap();

    public static PowerHistoryFragment buildLayout() {
        return new PowerHistoryFragment();
    }

    public static boolean isSupported(final Context context) {
        return License.canReadProcessStats(context);
    }

    @Override
    List<PowerConsumption> computeConsumption(LongRange range, boolean update) {
        // Read once into a local so every use below sees the same host even if a detach clears the
        // field meanwhile.
        HistoryInterface host = this.host;
        if(host == null) {
            return null;
        }

        try {
            Set<PowerConsumption> consumptionSet = helper.getPowerConsumption(range.start, range.end, true, false);
            List<PowerConsumption> list = new ArrayList<>(consumptionSet.size());
            Map<String, SampleHistogram> appStats = new HashMap<>();

            // i counts only countable entries, so the ten histograms go to the first ten kept
            // entries in the set's iteration order.
            int i = 0;
            for (PowerConsumption consumption : consumptionSet) {

                if (BatteryStats.isCountable(consumption.name)) {
                    // Only the first ten entries get a sample for the chart.
                    if (i < 10) {
                        SampleHistogram sample = host.getHistoryStore().getCategorySample(consumption.name);
                        appStats.put(consumption.name, sample);
                    }
                    list.add(consumption);
                    i++;
                }
            }

            // Assigned only after the loop completes. If RecordException is thrown, the previous
            // map stays in place.
            this.appStats = appStats;
            return list;
        } catch (RecordException e) {
            Log.e(AppConstants.TAG, "Error querying database.", e);
            // Null is returned here and also when no host is attached.
            return null;
        }
    }

    @Override
    public ConsumptionAdapter<PowerConsumption> createAdapter() {
        return new PowerCardAdapter();
    }

    private class PowerCardAdapter extends ConsumptionAdapter<PowerConsumption> {
        /**
         * Positions 0 and 1 are the chart and overview cards, so app item n sits at position n +
         * 2.
         */
        private final int headerCount = 2;
        private List<PowerConsumption> items;
        /**
         * Sum of powerUse over items, used as the denominator for each app card's percentage.
         */
        private int totalUsage;
        private PowerCardAdapter() {
            items = Collections.emptyList();
        }

        @Override
        void setData(final List<PowerConsumption> items, long statsWindow) {
            // Both counts include the two headers, so neither is ever below 2 and the header rows
            // are never removed.
            int oldItemCount = headerCount + this.items.size();
            int newItemCount = headerCount + items.size();

            this.items = items;

            int totalUsage = 0;
            for(PowerConsumption p: items) {
                totalUsage += p.powerUse;
            }
            this.totalUsage = totalUsage;

            // Only the size difference is inserted or removed at the tail, and then every row
            // present in both lists is marked changed. Example: going from 5 apps (7 rows) to 3
            // apps (5 rows) removes rows 5–6 and then marks rows 0–4 changed.
            if(oldItemCount < newItemCount) {
                notifyItemRangeInserted(oldItemCount, newItemCount - oldItemCount);
            } else if(oldItemCount > newItemCount) {
                notifyItemRangeRemoved(newItemCount, oldItemCount - newItemCount);
            }

            notifyItemRangeChanged(0, Math.min(oldItemCount, newItemCount));
        }

        @Override
        public int getItemCount() {
            return headerCount + items.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // The view type encodes the row kind: 3 is the chart, 2 is the overview, 1 is an app
            // card. onCreateViewHolder depends on this mapping.
            switch(position){
                case 0:
                    return 3;
                case 1:
                    return 2;
                default:
                    return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            switch(viewType){
                case 3: {
                    ColumnPlotCard view = new ColumnPlotCard(parent.getContext());
                    view.setLayoutParams(
                            new RecyclerView.LayoutParams(
                                    RecyclerView.LayoutParams.MATCH_PARENT,
                                    RecyclerView.LayoutParams.WRAP_CONTENT));
                    return new PieChartHolder(view);
                }
                case 2: {
                    PowerOverviewCard view = new PowerOverviewCard(parent.getContext());
                    view.setLayoutParams(
                            new RecyclerView.LayoutParams(
                                    RecyclerView.LayoutParams.MATCH_PARENT,
                                    RecyclerView.LayoutParams.WRAP_CONTENT));
                    return new PowerOverviewHolder(view);
                }
                case 1: {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View view = inflater.inflate(R.layout.layout_process_card, parent, false);
                    return new ProcessCardHolder(view);
                }
                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Binds by position rather than by view type, so the casts hold only while
            // getItemViewType keeps positions 0 and 1 as the header types.
            switch(position) {
                case 0: {
                    PieChartHolder chartHolder = (PieChartHolder) holder;
                    chartHolder.bindChart(items);
                    break;
                }
                case 1: {
                    PowerOverviewHolder overviewHolder = (PowerOverviewHolder) holder;
                    overviewHolder.bindItems(items);
                    break;
                }
                default: {
                    ProcessCardHolder cardHolder = (ProcessCardHolder) holder;
                    // Subtracting the header count maps row 2 to item 0.
                    cardHolder.bindItem(items.get(position - 2), position - 2, totalUsage);
                    break;
                }
            }
        }
    }

    private class ProcessCardHolder extends AppViewHolder {
        private ProcessCardHolder(View view) {
            super(view);
        }

        public void bindItem(PowerConsumption item, int position, int totalConsumption) {
            super.bind(item, position);

            // If the total is zero, a zero powerUse gives NaN, which fails every comparison below
            // and ends in lessThanLabel.
            float percent = (float) item.powerUse * 100.0f / (float)totalConsumption;

            String countText;
            // The value divided by 1000 is shown in mAh, with fewer decimals as it grows. For
            // example, 25,000 shows 25, 2,500 shows 2.5 with one decimal, 500 shows 0.5 with two
            // decimals, and 10 or less shows "<0.01". Exactly 10,000 takes the one-decimal branch.
            if(item.powerUse > 10000) {
                countText = String.valueOf(item.powerUse / 1000);
            } else if(item.powerUse > 1000) {
                countText = FormatUtils.formatDecimalOne(((float)item.powerUse) / 1000f).toString();
            } else if(item.powerUse > 10) {
                countText = FormatUtils.formatDecimalTwo(((float)item.powerUse) / 1000f).toString();
            } else {
                countText = "<0.01";
            }

            detailView.setText(TextSpans.appendSmallText(countText, resources.getString(R.string.units_mah), 0.7f));

            // Fewer decimals as the share grows: 100 or more is whole, above 0.3 gets one decimal,
            // from 0.01 gets two decimals, and anything below shows the less-than label.
            if(percent >= 100) {
                usageView.setText(TextSpans.formatPercent(percent));
            } else if(percent > 0.3f) {
                usageView.setText(TextSpans.formatPercentOneDecimal(percent));
            } else if(percent >= 0.01f) {
                usageView.setText(TextSpans.formatPercentTwoDecimals(percent));
            } else {
                usageView.setText(lessThanLabel);
            }
        }
    }

    private class PieChartHolder extends RecyclerView.ViewHolder {
        private final ColumnPlotCard chartCard;

        PieChartHolder(ColumnPlotCard view) {
            super(view);
            chartCard = view;
        }

        void bindChart(List<PowerConsumption> items) {
            // Uses the same local-copy check as computeConsumption. When detached, the chart keeps
            // whatever data it had.
            final HistoryInterface host = PowerHistoryFragment.this.host;
            if (host == null) {
                return;
            }

            Map<String, SampleHistogram> appStats = PowerHistoryFragment.this.appStats;

            // At most ten slots, matching the histograms kept by computeConsumption. With 3 items
            // the array has 3 slots.
            SampleHistogram[] histograms = new SampleHistogram[Math.min(10, items.size())];

            int i = 0;
            for(nextapp.sp.history.PowerConsumption p : items) {
                // get yields null for any name not in the current map, and that null is passed on
                // in the array.
                SampleHistogram histogram = appStats.get(p.name);

                histograms[i] = histogram;

                i++;
                // Stops once the array is full so an eleventh item cannot index past its end.
                if(i >= histograms.length) {
                    break;
                }
            }

            // Combines the model's cellSample with the per-app histograms and the inherited colors
            // into the chart's data source.
            CurrentDataSource chartDataSource = new CurrentDataSource(
                    host.getHistoryStore().cellSample, histograms, resources.getColor(R.color.meter_pie_medium), colors);
            chartCard.plot.setData(chartDataSource);
        }
    }

    private class ColumnPlotCard extends ChartsView {
        private final ColumnPlot plot;
        ColumnPlotCard(final Context context) {
            super(context);
            this.plot = new ColumnPlot(activity);
            plot.setTitle(R.string.historychart_power_use);
            // 100 dp converted to pixels for the current display.
            plot.setHeight(
                    LayoutHelper.dpToPixels(PowerHistoryFragment.this.activity, 100));
            plot.setYAxis(CurrentDataSource.createCurrentAxis(activity));
            addPlot(plot);
        }
    }

    private class PowerOverviewCard extends CardView {
        private final View chargeLayout;
        private final TextView chargeRate;
        private final TextView chargeData;

        private final View dischargeLayout;
        private final TextView dischargeRate;
        private final TextView dischargeData;

        private final PieMeter pieMeter;

        private PowerOverviewCard(final Context context) {
            super(context, null, R.attr.cardStyle);

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates the overview layout into the card itself, so the findViewById lookups below
            // search that layout.
            inflater.inflate(R.layout.layout_power_overview, this);

            chargeLayout = findViewById(R.id.power_overview_charge_layout);
            chargeRate = (TextView) findViewById(R.id.power_overview_charge_rate);
            chargeData = (TextView) findViewById(R.id.power_overview_charge_data);
            dischargeLayout = findViewById(R.id.power_overview_discharge_layout);
            dischargeRate = (TextView) findViewById(R.id.power_overview_discharge_rate);
            dischargeData = (TextView) findViewById(R.id.power_overview_discharge_data);

            pieMeter = (PieMeter) findViewById(R.id.power_pie);
            pieMeter.setStartAngle(-90);
            pieMeter.setColors(colors);
            // Size is twelve inherited margins and ring thickness is one and a half margins.
            pieMeter.setSize(margin * 12);
            pieMeter.setThickness((margin * 3) / 2);
        }
    }

    private class PowerOverviewHolder extends RecyclerView.ViewHolder {
        private final PowerOverviewCard overviewCard;
        private PowerOverviewHolder(PowerOverviewCard view) {
            super(view);
            overviewCard = view;
        }

        private void bindItems(List<PowerConsumption> items) {
            // Inherited from the enclosing fragment. When it is null, both rate sections are
            // hidden.
            HistorySeries.HistorySummary summary = PowerHistoryFragment.this.summary;
            String rateSuffix = resources.getString(R.string.generic_suffix_per_hr);

            // Rates are shown only after more than a minute of charging or discharging.
            if(summary != null && summary.ascent > 0 && summary.chargeTime > 60000L) {
                // ascent divided by 10, per hour of charging. Example: ascent 250 over chargeTime
                // 1,800,000 ms (0.5 h) gives 25 / 0.5 = 50 per hour, shown without decimals
                // because it is at least 5.
                float chargeRate = (float)summary.ascent / 10.0f / ((float) summary.chargeTime / 3.6E06F);
                String rateModifier = chargeRate >= 0 ? "+" : "-";

                chargeRate = Math.abs(chargeRate);
                CharSequence text;
                if(chargeRate >= 5.0) {
                    text = TextSpans.formatPercent(chargeRate, rateModifier, rateSuffix);
                } else {
                    text = TextSpans.formatPercentOneDecimal(chargeRate, rateModifier, rateSuffix);
                }

                overviewCard.chargeRate.setText(text);

                // chargeTime divided by 1000 turns milliseconds into whole seconds for
                // formatDuration.
                overviewCard.chargeData.setText(resources.getString(R.string.powerconsumption_format_percent_in_time,
                        summary.ascent / 10,
                        FormatUtils.formatDuration((int) (summary.chargeTime / 1000))));

                overviewCard.chargeLayout.setVisibility(View.VISIBLE);
            } else {
                overviewCard.chargeLayout.setVisibility(View.GONE);
            }

            // Mirrors the charge section using descent and dischargeTime. The prefix is reversed,
            // so a positive rate is shown with a minus.
            if(summary != null && summary.descent > 0 && summary.dischargeTime > 60000L) {
                float dischargeRate = (float)summary.descent / 10.0f / ((float) summary.dischargeTime / 3.6E06F);
                String rateModifier = dischargeRate >= 0 ? "-" : "+";

                dischargeRate = Math.abs(dischargeRate);
                CharSequence text;
                if(dischargeRate >= 5.0) {
                    text = TextSpans.formatPercent(dischargeRate, rateModifier, rateSuffix);
                } else {
                    text = TextSpans.formatPercentOneDecimal(dischargeRate, rateModifier, rateSuffix);
                }

                overviewCard.dischargeRate.setText(text);
                overviewCard.dischargeData.setText(resources.getString(R.string.powerconsumption_format_percent_in_time,
                        summary.descent / 10,
                        FormatUtils.formatDuration((int) (summary.dischargeTime / 1000))));

                overviewCard.dischargeLayout.setVisibility(View.VISIBLE);
            } else {
                overviewCard.dischargeLayout.setVisibility(View.GONE);
            }

            // Ten largest consumers, the rest summed into the last slice.
            float[] pieValues = new float[11];

            // Example: 13 items put the first ten in slots 0–9 and the sum of the last three in
            // slot 10. With 4 items, slots 4–10 stay 0.
            int i = 0;
            for(nextapp.sp.history.PowerConsumption c: items) {
                if(i < 10) {
                    pieValues[i] = c.powerUse;
                } else {
                    pieValues[pieValues.length - 1] += (float) c.powerUse;
                }

                i++;
            }

            overviewCard.pieMeter.setValues(pieValues);
        }
    }
}
