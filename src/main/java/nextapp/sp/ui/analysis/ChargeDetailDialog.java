/*
 * Shows a dialog with two cards of usage figures, one built from each result's active totals and
 * one from its idle totals, each with columns for 30, 60 and 120 minute windows. The constructor
 * sets up an empty scrolling container. A background TaskThread then asks the analyzer for the
 * three windows and posts them through the handler, where buildCards fills the container. Each
 * card is a table: a first row of interval headings, then rows from addDetailRow holding one
 * TextView per window. Those cells are filled by index, so the order of the results must match the
 * order of the headings.
 */
package nextapp.sp.ui.analysis;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.history.UsageAnalyzer;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.SubheadingHelper;
import nextapp.sp.ui.actions.TextSpans;

class ChargeDetailDialog extends AlertDialog {
    private final Context context;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the dialog;
     * buildCards relies on this to touch views on that thread rather than on the worker thread.
     */
    private final Handler handler = new Handler();

    private final LinearLayout container;
    private final Resources resources;

    ChargeDetailDialog(Context context, final UsageAnalyzer analyzer) {
        super(context, R.style.AlertDialogStyle);
        // Taken from getContext() rather than the constructor argument; views built later in
        // buildChargeCard and addDetailRow use this field, while the ScrollView and container use
        // the argument.
        this.context = getContext();
        resources = context.getResources();

        setTitle(R.string.analysis_charge_detail_dialog_title);
        // A null listener still closes the dialog when pressed, since AlertDialog buttons dismiss
        // by default.
        setButton(BUTTON_POSITIVE, resources.getString(R.string.generic_ok), (DialogInterface.OnClickListener) null);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(
                resources.getDimensionPixelSize(R.dimen.dialog_view_padding_left),
                resources.getDimensionPixelSize(R.dimen.dialog_view_padding_top),
                resources.getDimensionPixelSize(R.dimen.dialog_view_padding_right),
                resources.getDimensionPixelSize(R.dimen.dialog_view_padding_bottom)
        );
        setView(scrollView);

        // Stays empty until the background query finishes and buildCards adds both cards to it.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);

        new TaskThread(ChargeDetailDialog.class, context.getString(R.string.task_description_database_operation), new Runnable() {
            @Override
            public void run() {
                final UsageAnalyzer.Result res30, res60, res120;
                // All three getStats calls run on this worker thread; any of them may return null,
                // and buildChargeCard leaves that column blank.
                res30 = analyzer.getStats(30);
                res60 = analyzer.getStats(60);
                res120 = analyzer.getStats(120);
                // The order 30, 60, 120 matches the heading order in buildChargeCard, so index i
                // lines up with table column i+1.
                final UsageAnalyzer.Result[] results = new UsageAnalyzer.Result[] { res30, res60, res120 };

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        buildCards(results);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills one card: charge true reads each result's active totals, false its idle totals. The
     * table has a blank corner cell, three interval headings and five value rows; only columns 1
     * to 3 stretch, so the label column keeps its natural width.
     */
    private void buildChargeCard(CardView cardView, boolean charge, UsageAnalyzer.Result[] result) {
        int labelId = charge
                ? R.string.analysis_charge_detail_card_label_charge
                : R.string.analysis_charge_detail_card_label_discharge;
        SubheadingHelper.setSubheadingText(cardView, resources.getString(labelId));

        TableLayout tableLayout = new TableLayout(context);
        FrameLayout.LayoutParams tableLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.leftMargin = tableLayoutParams.rightMargin =
                resources.getDimensionPixelSize(R.dimen.card_horizontal_margin);
        tableLayoutParams.topMargin = tableLayoutParams.bottomMargin =
                resources.getDimensionPixelSize(R.dimen.card_vertical_margin);
        tableLayout.setLayoutParams(tableLayoutParams);
        tableLayout.setColumnStretchable(1, true);
        tableLayout.setColumnStretchable(2, true);
        tableLayout.setColumnStretchable(3, true);

        TableRow row = new TableRow(context);
        tableLayout.addView(row);
        // The empty cell keeps the headings above the value columns instead of above the label
        // column.
        TextView blank = new TextView(context);
        row.addView(blank);
        String[] intervalNames = new String[]{ resources.getString(R.string.generic_interval_30min),
                resources.getString(R.string.generic_interval_1hr), resources.getString(R.string.generic_interval_2hr)};
        for (String intervalName : intervalNames) {
            TextView titleText = new TextView(context);
            titleText.setText(intervalName);

            TableRow.LayoutParams textLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            titleText.setLayoutParams(textLayoutParams);

            row.addView(titleText);
        }

        final TextView[] elapsedTitle = addDetailRow(tableLayout,
                charge ? R.string.analysis_charge_detail_time_charging : R.string.analysis_charge_detail_time_discharging);
        final TextView[] batteryChange = addDetailRow(tableLayout,
                R.string.analysis_charge_detail_battery_charge);
        final TextView[] chargeRate = addDetailRow(tableLayout,
                R.string.analysis_charge_detail_charge_rate);
        final TextView[] cpuUsage = addDetailRow(tableLayout,
                R.string.analysis_charge_detail_cpu_use);
        final TextView[] screenOn = addDetailRow(tableLayout,
                R.string.analysis_charge_detail_screen_on);

        // result.length is three here, matching the three TextViews that each addDetailRow call
        // returns.
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null)
                continue;

            UsageAnalyzer.Totals totals = charge ? result[i].active : result[i].idle;
            // The share of time is this side's ratio over the sum of both sides. Example: an
            // active ratio of 0.3 and an idle ratio of 0.1 give a total of 0.4, so the active card
            // shows round(0.3*100/0.4) = 75 and the idle card shows 25.
            float total = result[i].active.getRatio() + result[i].idle.getRatio();
            // A sum under 0.01 is treated as no data, which avoids dividing by a near-zero total;
            // the percent then shows 0 and the other rows stay empty.
            float ratio = total < 0.01f ? 0 : Math.round(totals.getRatio() * 100 / total);
            elapsedTitle[i].setText(TextSpans.formatPercent(ratio));
            // Only a nonzero share fills the remaining rows; a share that rounds to 0 leaves them
            // blank.
            if (ratio > 0) {
                //show charge
                String value = (totals.getRate() > 0 ? "+" : "") + totals.getCount() / 10;
                // The rate is divided by ten and shown with one decimal and a per-hour suffix; for
                // example, a rate of 125 is passed on as 12.5.
                CharSequence v = TextSpans.formatPercentOneDecimal(totals.getRate() / 10,
                        resources.getString(R.string.generic_suffix_per_hr));
                chargeRate[i].setText(v);
                String change = value;
                batteryChange[i].setText(change);
                // The screen-on row shows getLowest() / 10 and the CPU row shows getFirst() / 10,
                // both using float division so tenths are kept.
                screenOn[i].setText(TextSpans.formatPercent(totals.getLowest() / 10f));
                cpuUsage[i].setText(TextSpans.formatPercentOneDecimal(totals.getFirst() / 10f));
            }
        }

        cardView.addView(tableLayout);
    }

    /**
     * Builds the active-totals card first and then the idle one, gives each the same vertical
     * margins, and appends both to the container in that order; it runs once, from the handler
     * post.
     */
    private void buildCards(UsageAnalyzer.Result[] result) {
        int cardVerticalMargin = resources.getDimensionPixelSize(R.dimen.card_element_margin);

        // Charge Card
        CardView chargeCard = new CardView(context, null, R.attr.cardStyle);
        LinearLayout.LayoutParams chargeCardLayoutParams = LayoutHelper.createLinearLayoutParams(true, false);
        chargeCardLayoutParams.topMargin = chargeCardLayoutParams.bottomMargin = cardVerticalMargin;
        chargeCard.setLayoutParams(chargeCardLayoutParams);
        buildChargeCard(chargeCard, true, result);
        container.addView(chargeCard);

        CardView dischargeCard = new CardView(context, null, R.attr.cardStyle);
        LinearLayout.LayoutParams disChargeCardLayoutParams = LayoutHelper.createLinearLayoutParams(true, false);
        disChargeCardLayoutParams.topMargin = disChargeCardLayoutParams.bottomMargin = cardVerticalMargin;
        dischargeCard.setLayoutParams(disChargeCardLayoutParams);
        buildChargeCard(dischargeCard, false, result);
        container.addView(dischargeCard);
    }

    /**
     * Adds a row with a vertically centred label and three empty value cells, and returns those
     * cells in column order so callers can fill them per interval; index 0 is the 30 minute
     * column.
     */
    private TextView[] addDetailRow(TableLayout tableLayout, int titleId) {
        TableRow row = new TableRow(context);
        tableLayout.addView(row);
        TextView titleText = new TextView(context);
        titleText.setText(titleId);
        TableRow.LayoutParams titleTextLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        titleTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        titleText.setLayoutParams(titleTextLayoutParams);
        row.addView(titleText);
        TextView[] values = new TextView[3];
        for (int i = 0; i < values.length; i++) {
            values[i] = new TextView(context);
            values[i].setTypeface(TextSpans.sansSerifLightTypeface);
            values[i].setTextSize(20f);
            TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            valueLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            values[i].setLayoutParams(valueLayoutParams);
            row.addView(values[i]);
        }
        return values;
    }
}
