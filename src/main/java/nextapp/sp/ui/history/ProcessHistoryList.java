/*
 * Fragment listing per-process consumption over a time range as a recycler list, with a usage
 * chart and a pie summary ahead of the process cards. computeConsumption loads and sorts the
 * processes for the range and caches sample series for the top ten by name. The adapter receives
 * the sorted list and a total through setData, and the chart holder reads the cached map when it
 * binds. The first ten rows share colors with the chart series and pie slices; every row from the
 * eleventh on shares the last color and is lumped into the last pie slice.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.License;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.PackageEntry;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.history.ProcessConsumption;
import nextapp.sp.history.ProcessSampleSeries;
import nextapp.sp.history.RecordException;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.app2.AppDialog;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.ui.chart.PercentDataSource;
import nextapp.sp.ui.view.meter.PieMeter;
import nextapp.sp.ui.view.plot.ColumnPlot;
import nextapp.sp.util.LongRange;

public class ProcessHistoryList
		extends ConsumptionFragment<ProcessConsumption> {

	/**
	 * Replaced as a whole rather than mutated, so the chart reads either the old or the new map;
	 * before the first computation every lookup yields null.
	 */
	private Map<String,ProcessSampleSeries> appInfoByName = Collections.emptyMap();

	public static ProcessHistoryList buildLayout() {
		return new ProcessHistoryList();
	}

	public static boolean isProcessDataEnabled(final Context context) {
		// Returns the boolean level flag of the license feature for app process data.
		return License.getFeatureLevel(context, License.ProcessDataScope.APP_PROCESS_DATA).level;
	}

	@Override
	List<ProcessConsumption> computeConsumption(LongRange range, boolean forceRefresh) {
		// Locks on the fragment; a null host returns null, the same result as a database error.
		synchronized(this) {
			if (host == null) return null;
			try {
				Set<ProcessConsumption> processSet = helper.getProcessUsage(range.start, range.end);
				List<ProcessConsumption> processesSorted = new ArrayList<>(processSet);
				// Sorting first makes the top ten the first ten, which the chart, the pie slices
				// and the row colors all rely on.
				Collections.sort(processesSorted, ProcessConsumption.CONSUMPTION_ORDER);
				// Precompute the chart data.
				Map<String,ProcessSampleSeries> appInfoByName = new HashMap<>();
				int index = 0;
				for (ProcessConsumption p: processesSorted) {
					// Only the first ten processes get a sample series; the loop still walks the
					// rest without using them.
					if (index < 10) {
						ProcessSampleSeries appInfo = host.getHistoryStore().getProcessSample(p.name);
						appInfoByName.put(p.name, appInfo);
					}
					index++;
				}
				// Published only after the whole map is built, so readers never see a partial map.
				this.appInfoByName = appInfoByName;
				return processesSorted;
			} catch (RecordException re) {
				Log.e(AppConstants.LOG_TAG, "Error querying database.", re);
				return null;
			}
		}
	}

	@Override
	public ConsumptionAdapter<ProcessConsumption> createAdapter() {
		return new ProcessHistoryAdapter();
	}

	private class ProcessHistoryAdapter extends ConsumptionAdapter<ProcessConsumption> {
		/**
		 * Position 0 is the chart and position 1 the pie card, so list position p shows
		 * items.get(p - 2).
		 */
		private final int headerCount = 2;
		private long totalValue;
		private List<ProcessConsumption> items = Collections.emptyList();

		@Override
		public int getItemCount() {
			return items.size() + headerCount;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			switch (position) {
				case 0:
					((ProcessChartHolder)holder).bindChart(items);
					break;
				case 1:
					((PieCardHolder)holder).bindSummary(items, totalValue);
					break;
				default:
					((ProcessItemHolder)holder).bind(items.get(position - headerCount), position - headerCount, totalValue);
					break;
			}
		}

		@Override
		void setData(final List<ProcessConsumption> items, final long totalValue) {
			// Both counts include the two header rows.
			int currentItemCount = this.items.size() + headerCount;
			int newItemCount = items.size() + headerCount;

			this.items = items;
			this.totalValue = totalValue;

			if (currentItemCount < newItemCount) {
				// Example: going from 3 to 5 items, counts 5 and 7, so 2 rows are inserted at
				// position 5.
				notifyItemRangeInserted(currentItemCount, newItemCount - currentItemCount);
			} else if (currentItemCount > newItemCount) {
				// Example: going from 5 to 2 items, counts 7 and 4, so 3 rows are removed from
				// position 4.
				notifyItemRangeRemoved(newItemCount, currentItemCount - newItemCount);
			}
			// The changed range always starts at 0, so the chart and pie headers are rebound with
			// the new data.
			notifyItemRangeChanged(0, Math.min(currentItemCount, newItemCount));
		}

		// View types: 3 is the chart, 2 the summary card, 1 a process item.
		@Override
		public int getItemViewType(final int position) {
			switch (position) {
				case 0:
					return 3;
				case 1:
					return 2;
				default:
					return 1;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			switch (viewType) {
				case 1: {
					final View view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.layout_process_card, parent, false);
					return new ProcessItemHolder(view);
				}
				case 2: {
					final PieCardView pieCardView = new PieCardView(parent.getContext());
					pieCardView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
					return new PieCardHolder(pieCardView);
				}
				case 3: {
					final ProcessChartView processChartView = new ProcessChartView(parent.getContext());
					processChartView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					return new ProcessChartHolder(processChartView);
				}
				default:
					// getItemViewType only returns 1, 2 or 3, so this is reached only for an
					// unexpected type.
					throw new IllegalStateException();
			}
		}
	}

	private class PieCardHolder
			extends RecyclerView.ViewHolder {

		private final PieCardView cardView;

		private PieCardHolder(final PieCardView view) {
			super(view);
			this.cardView = view;
		}

		private void bindSummary(final List<ProcessConsumption> items, final long total) {
			float totalUsed = 0;
			// Eleven slots: one per top-ten item plus a last slot that accumulates the rest; with
			// 13 items, slot 10 holds the sum of items 10 to 12.
			float[] detail = new float[11];
			int index = 0;
			for (ProcessConsumption i: items) {
				// The uid field is the quantity summed here and scaled against the total, as in
				// the row binding.
				totalUsed += i.uid;
				if (index < 10) {
					detail[index] = i.uid;
				} else {
					detail[detail.length - 1] += i.uid;
				}
				index++;
			}

			// Used as a fraction: the meter gets usage and its complement, and the label
			// multiplies by 100.
			float usage = CpuInfo.scaleLoad(totalUsed, total);
			cardView.totalMeter.setValues(new float[] {usage, 1 - usage});
			// Above 10% the label is a whole percent; below it keeps one decimal, e.g. 0.05 shows
			// 5.0%.
			if (usage > 0.1f) {
				cardView.totalMeter.setInsideText(TextSpans.formatPercent(usage * 100));
			} else {
				cardView.totalMeter.setInsideText(TextSpans.formatPercentOneDecimal(usage * 100));
			}
			cardView.breakdownMeter.setValues(detail);
		}
	}

	private class PieCardView
			extends CardView {

		private final PieMeter totalMeter;
		private final PieMeter breakdownMeter;

		private PieCardView(final Context context) {
			super(context, null, R.attr.cardStyle);

			LinearLayout rootLayout = new LinearLayout(activity);
			FrameLayout.LayoutParams rootParams = LayoutHelper.createFrameLayoutParams(false, false);
			rootParams.setMargins(margin, margin, margin, margin);
			rootParams.gravity = Gravity.CENTER_HORIZONTAL;
			rootLayout.setLayoutParams(rootParams);
			addView(rootLayout);

			LinearLayout totalLayout = new LinearLayout(activity);
			totalLayout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams totalParams = LayoutHelper.createLinearLayoutParamsWithMargins(false, margin, 0, margin, 0);
			totalParams.gravity = Gravity.BOTTOM;
			totalLayout.setLayoutParams(totalParams);
			rootLayout.addView(totalLayout);

			TextView totalView = new TextView(activity);
			totalView.setText(R.string.history_processor_total);
			LinearLayout.LayoutParams totalViewParams = LayoutHelper.createLinearLayoutParams(false, false);
			totalViewParams.gravity = Gravity.CENTER_HORIZONTAL;
			totalView.setLayoutParams(totalViewParams);
			totalLayout.addView(totalView);

			totalMeter = new PieMeter(activity);
			totalMeter.setStartAngle(-90);
			// Sizes scale with the margin: the total meter is 10 margins across, the breakdown 12,
			// both rings 1.5 margins thick.
			totalMeter.setSize(margin * 10);
			totalMeter.setThickness(margin * 3 / 2);
			totalMeter.setColors(new int[] {
					resources.getColor(R.color.meter_pie_light),
					resources.getColor(R.color.meter_generic_unused)});
			totalMeter.setInsideTextSize(20);
			totalMeter.setInsideTextTypeface(TextSpans.sansSerifLightTypeface);
			LinearLayout.LayoutParams totalMeterParams = LayoutHelper.createLinearLayoutParams(false, false);
			totalMeterParams.gravity = Gravity.CENTER_HORIZONTAL;
			totalMeter.setLayoutParams(totalMeterParams);
			totalLayout.addView(totalMeter);

			// Detail
			breakdownMeter = new PieMeter(activity);
			breakdownMeter.setStartAngle(-90);
			// The same color array as the chart series and row legends, so slice i matches row i.
			breakdownMeter.setColors(colors);
			breakdownMeter.setSize(margin * 12);
			breakdownMeter.setThickness(margin * 3 / 2);
			LinearLayout.LayoutParams breakdownParams = LayoutHelper.createLinearLayoutParamsWithMargins(false, margin, 0, margin, 0);
			breakdownParams.gravity = Gravity.BOTTOM;
			breakdownMeter.setLayoutParams(breakdownParams);
			rootLayout.addView(breakdownMeter);
		}
	}

	private class ProcessChartHolder
			extends RecyclerView.ViewHolder {
		private final ProcessChartView chart;

		ProcessChartHolder(ProcessChartView chart) {
			super(chart);
			this.chart = chart;
		}

		void bindChart(List<ProcessConsumption> items) {
			if (host == null) return;
			Map<String, ProcessSampleSeries> appInfoByName = ProcessHistoryList.this.appInfoByName;
			// At most ten series; an item whose name is missing from the cached map leaves a null
			// entry.
			ProcessSampleSeries[] series = new ProcessSampleSeries[Math.min(10, items.size())];
			int index = 0;
			for (ProcessConsumption item : items) {
				series[index] = appInfoByName.get(item.name);
				index++;
				// Stops once the array is full; for an empty list the loop body never runs.
				if (index >= series.length) break;
			}
			PercentDataSource dataSource = new PercentDataSource(host.getHistoryStore().sample, series,
					resources.getColor(R.color.meter_pie_medium), colors, true);

			chart.plot.setData(dataSource);
		}
	}

	private class ProcessChartView
			extends ChartsView {
		final ColumnPlot plot = new ColumnPlot(ProcessHistoryList.this.activity);

		ProcessChartView(Context context) {
			super(context);
			plot.setTitle(R.string.historychart_usage);
			// Fixed plot height of 100 dp.
			plot.setHeight(LayoutHelper.dpToPixels(activity, 100));
			plot.setYAxis(PercentDataSource.createPercentAxis(activity, true));
			addPlot(plot);
		}
	}

	private class ProcessItemHolder
			extends ItemViewHolder
			implements IconLoader.IconCallback {
		private AppEntry appInfo;
		private Drawable icon;
		private String packageName;
		private ProcessConsumption item;
		private String titleText;
		private String subtitleText;
		private boolean isKnownApp;

		private ProcessItemHolder(final View view) {
			super(view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// packageName is null only for a process without a name, so such rows ignore
					// taps.
					if (packageName == null) return;
					AppLauncher.startAppActivity(context, packageName, item.pid, isKnownApp, AppConstants.EventType.HISTORY,
							range, 0);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Only rows resolved to an app have appInfo, so long-press on system processes
					// is not consumed.
					if (appInfo == null) return false;
					AppDialog dialog = new AppDialog(context, appInfo, AppDialog.ItemKind.HISTORY, AppConstants.EventType.HISTORY);
					dialog.show();
					return true;
				}
			});
		}

		@Override
		public void onIconLoaded(final AppEntry appEntry, final Drawable drawable) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The holder may have been rebound to another package before this runs, so a
					// stale icon is dropped.
					if (packageName == null || !packageName.equals(appEntry.getPackageName())) return;
					iconView.setImageDrawable(drawable);
				}
			});
		}

		void bind(ProcessConsumption item, int position, long totalUsage) {
			this.item = item;
			Resources r = ProcessHistoryList.this.getResources();
			String name = item.name;
			// A null result means the process name did not resolve to an app and the row is shown
			// as a system process.
			name = name == null ? null : dataSource.resolvePackageName(name);
			if (name == null) {
				this.packageName = item.name;
				// A process without a name is titled with its pid, e.g. "Unknown/123".
				titleText = item.name == null ? "Unknown/" + item.pid : item.name;
				subtitleText = r.getString(R.string.process_system_detail);
				icon = r.getDrawable(R.drawable.ic_app_default);
				appInfo = null;
				isKnownApp = false;
			} else {
				packageName = name;
				titleText = dataSource.getAppLabel(name);
				subtitleText = item.name;
				appInfo = new ListItem(name, titleText, dataSource);
				isKnownApp = true;

				// On a cache miss the icon stays null, clearing the previous row's image below,
				// and onIconLoaded fills it in later.
				icon = IconLoader.getCached("app_card", packageName);
				if (icon == null) {
					IconLoader.load(context, "app_card", new PackageEntry(name), this);
				}
			}

			float usage = CpuInfo.scaleLoad(item.uid, totalUsage) * 100f;

			iconView.setImageDrawable(icon);
			titleView.setText(titleText);
			detailView.setText(subtitleText);

			// Example: 150 shows a whole percent, 12.5 one decimal, 0.25 two decimals, and 0.005
			// the less-than label.
			if (usage >= 100) {
				this.usageView.setText(TextSpans.formatPercent(usage));
			} else if (usage > .3f) {
				this.usageView.setText(TextSpans.formatPercentOneDecimal(usage));
			} else if (usage >= .01f) {
				this.usageView.setText(TextSpans.formatPercentTwoDecimals(usage));
			} else {
				this.usageView.setText(lessThanLabel);
			}
			// The first ten rows cycle through the colors by position; every later row takes the
			// last color, matching the lumped pie slice.
			if (position < 10) {
				int color = colors[(position) % colors.length];
				// The mask keeps the RGB and ANDs the alpha with 0xAF, so an opaque color becomes
				// translucent behind the usage text while the legend stays solid.
				this.usageView.setBackgroundColor(0xAFFFFFFF & color);
				this.legendView.setBackgroundColor(color);
			} else {
				this.usageView.setBackgroundColor(0xAFFFFFFF & colors[colors.length - 1]);
				this.legendView.setBackgroundColor(colors[colors.length - 1]);
			}
		}
	}
}
