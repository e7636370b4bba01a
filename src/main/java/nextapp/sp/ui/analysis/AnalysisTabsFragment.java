/*
 * Builds the analysis screen as a ViewPager with a charge tab and an alerts tab, both over the
 * same 120-minute window. The charge page builds its UsageAnalyzer on the main thread when its
 * view is created and shares it with the detail dialog. The alerts page reads the history on a
 * TaskThread, builds one ProcessAlert per scored app, then posts back through a Handler to add
 * cards, skipping the post if the page has been detached. All series share the summary's start and
 * end and RESOLUTION bins, so the charts' columns line up.
 */
package nextapp.sp.ui.analysis;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.ApplicationException;
import nextapp.sp.R;
import nextapp.sp.history.AppUsageSummary;
import nextapp.sp.history.HistorySeries;
import nextapp.sp.history.SampleHistogram;
import nextapp.sp.history.UsageAnalyzer;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.BaseContentFragment;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.base.AttachAwareFragment;
import nextapp.sp.ui.base.TabPagerAdapter;
import nextapp.sp.ui.chart.MeterColors;
import nextapp.sp.ui.chart.ProcessPlotSource;
import nextapp.sp.ui.view.ExtViewPager;
import nextapp.sp.util.IdGenerator;

/**
 * Hosts the analysis tabs: the charge state over the last two hours, and the process alerts of
 * the apps that AppUsageSummary scores above the threshold over the same window.
 */
public class AnalysisTabsFragment extends BaseContentFragment {
    /**
     * Window of the analysis in minutes, and the number of bins its charts use (two minutes each).
     */
    private static final int MINUTES = 120;
    /**
     * The same bin count goes to HistorySeries, SampleHistogram and each ProcessAlert, which needs
     * its charts to match history and total bin for bin.
     */
    private static final int RESOLUTION = 60;

    private ViewPager pager;

    public static AnalysisTabsFragment newInstance() {
        return new AnalysisTabsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = getResources();
        // Routes the one-argument setCurrentItem to the two-argument form with smooth scrolling
        // off, so switching tabs jumps without the slide animation.
        pager = new ExtViewPager(getActivity()) {
            @Override
            public void setCurrentItem(int item) {
                super.setCurrentItem(item, false);
            }
        };
        // A ViewPager showing fragment pages needs a view id that is unique in the layout.
        pager.setId(IdGenerator.nextId());

        // The child fragment manager, because the tab pages are fragments nested inside this one.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addTab(new TabPagerAdapter.Tab(R.string.analysis_title_charge, resources.getString(R.string.analysis_title_charge)) {
            @Override
            public Fragment createFragment() {
                return new ChargePage();
            }
        });
        adapter.addTab(new TabPagerAdapter.Tab(R.string.analysis_title_alerts, resources.getString(R.string.analysis_title_alerts)) {
            @Override
            public Fragment createFragment() {
                return new AlertsPage();
            }
        });
        pager.setAdapter(adapter);
        ((MainActivity) getActivity()).updateTabs();
        return pager;
    }

    @Override
    protected ViewPager getViewPager() {
        return pager;
    }

    /**
     * Pads a vertical layout with the card margins, places it inside the scroll view and returns
     * it for cards to be added to.
     */
    private static LinearLayout createPageLayout(Context context, ScrollView scrollView) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int h = context.getResources().getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int v = context.getResources().getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        layout.setPadding(h, v, h, v);
        scrollView.addView(layout);
        return layout;
    }

    /**
     * Pads the content by twice the element margin on every side and appends its card to the end
     * of the layout, so cards stack in the order they are added.
     */
    private static CardView addCard(LinearLayout layout, View content) {
        Context context = layout.getContext();
        int margin = context.getResources().getDimensionPixelSize(R.dimen.card_element_margin);
        CardView card = new CardView(context, null, R.attr.cardStyle);
        card.setLayoutParams(LayoutHelper.createLinearLayoutParamsWithMargins(true, 0, margin, 0, margin));
        content.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        card.addView(content);
        layout.addView(card);
        return card;
    }

    /**
     * The charge state card. A tap opens the detail dialog comparing 30, 60 and 120 minutes.
     */
    public static class ChargePage extends AttachAwareFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Context context = getActivity();
            ScrollView scrollView = new ScrollView(context);
            ChargeStateView chargeState = new ChargeStateView(context);
            // One analyzer feeds both the card and the dialog, so the dialog shows the same data
            // the card does.
            final UsageAnalyzer analyzer = new UsageAnalyzer(context, MINUTES);
            chargeState.setData(analyzer);
            addCard(createPageLayout(context, scrollView), chargeState).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ChargeDetailDialog(context, analyzer).show();
                }
            });
            return scrollView;
        }
    }

    /**
     * One ProcessAlertView card per app of the summary, loaded on a TaskThread.
     */
    public static class AlertsPage extends AttachAwareFragment {
        private LinearLayout layout;
        /**
         * Bound to the looper of the thread that creates the fragment, so runnables posted from
         * the loader run on that thread.
         */
        private final Handler handler = new Handler();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Context context = getActivity();
            ScrollView scrollView = new ScrollView(context);
            layout = createPageLayout(context, scrollView);
            // The summary and history reads go to the database, so they run off the main thread.
            new TaskThread(AnalysisTabsFragment.class, getString(R.string.task_description_database_operation), new Runnable() {
                @Override
                public void run() {
                    load(context);
                }
            }).start();
            return scrollView;
        }

        /**
         * Runs on the TaskThread. If the summary fails, the error is logged and the page stays
         * empty, with no card added.
         */
        private void load(Context context) {
            final PackageRegistry registry = new PackageRegistry(context);
            AppUsageSummary summary;
            try {
                summary = new AppUsageSummary(context, registry, MINUTES);
            } catch (ApplicationException e) {
                Log.e(AppConstants.LOG_TAG, "Failed to perform process analysis.", e);
                return;
            }
            // History and total span exactly the summary's window in RESOLUTION bins, which
            // ProcessAlert requires of both.
            final HistorySeries history = new HistorySeries(context, summary.startTime, summary.endTime, RESOLUTION, 0);
            SampleHistogram total = new SampleHistogram(context, "total", summary.startTime, summary.endTime, RESOLUTION);
            final ProcessPlotSource usageSource = new ProcessPlotSource(history, null, MeterColors.getInstance(context));
            final List<ProcessAlert> alerts = new ArrayList<>();
            for (AppUsageSummary.AppUsage app : summary.getApps()) {
                alerts.add(new ProcessAlert(context, registry, app, history, total, RESOLUTION));
            }
            // Views are built and added only in the posted runnable, on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The page may have been detached while loading; without this check
                    // getActivity() could be null when the views are built.
                    if (!isAttached()) {
                        return;
                    }
                    // With no apps above the threshold, a single text card says there are no
                    // alerts.
                    if (alerts.isEmpty()) {
                        TextView text = new TextView(getActivity());
                        text.setText(R.string.analysis_alerts_none);
                        addCard(layout, text);
                    }
                    for (ProcessAlert alert : alerts) {
                        ProcessAlertView view = new ProcessAlertView(getActivity());
                        // All alert views share one registry, one history and one usage source.
                        view.bind(alert, registry, history, usageSource);
                        addCard(layout, view);
                    }
                }
            });
        }
    }
}
