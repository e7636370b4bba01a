/*
 * A dialog for choosing a CPU load baseline, either "Automatic" or a value from 0 to maxBaseline.
 * It shows a raw LoadMeter and an adjusted LoadMeter that previews the chosen baseline. While the
 * dialog is started, a background thread samples CpuLoad once a second and posts meter refreshes
 * to the UI thread. Pressing OK reports the spinner position minus one, so "Automatic" is reported
 * as -1. showLoadBaseline wires that report into AppPreferences. Callers set the initial baseline
 * and the listener before calling show.
 */
package nextapp.sp.ui.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.hardware.CpuLoad;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.view.process.LoadMeter;

public class LoadBaselineDialog extends AlertDialog {
    public interface BaselineListener {
        void onBaselineSet(int baseline);
    }

    private BaselineListener listener;
    /**
     * The spinner holds maxBaseline + 2 entries: index 0 is "Automatic" and index i + 1 is the
     * value i, so 20 gives 22 entries.
     */
    private final int maxBaseline = 20;
    private final LoadMeter adjustedMeter;
    private final LoadMeter rawMeter;
    private final AppCompatSpinner baselineSpinner;
    /**
     * The poll thread is created at most once per dialog.
     */
    private Thread pollThread;
    /**
     * The Handler is created on the constructing thread, so meter updates posted from the poll
     * thread run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onStop or by an interrupt, and never reset to false, so polling does not resume for
     * this dialog instance.
     */
    private boolean stopped = false;
    // Samples the load once a second and refreshes both meters until the dialog stops.
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The flag is checked once per pass, so one more sample and refresh can happen after
            // onStop before the loop exits.
            while (!stopped) {
                CpuLoad.sample();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustedMeter.updateLoadValues();
                        rawMeter.updateLoadValues();
                    }
                });
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt during sleep ends polling the same way onStop does.
                    stopped = true;
                    break;
                }
            }
        }
    };


    LoadBaselineDialog(Context context) {
        super(context, R.style.AlertDialogStyle);

        Resources res = context.getResources();

        final int halfSpacing = LayoutHelper.dpToPixels(context, 8);

        setTitle(R.string.system_load_baseline_dialog_title);

        setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK reports a value. Cancel has a null listener and just dismisses without
                // notifying anyone.
                reportSelection();
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.generic_cancel), (DialogInterface.OnClickListener) null);

        ScrollView scroller = new ScrollView(context);
        scroller.setPadding(
                res.getDimensionPixelSize(R.dimen.dialog_view_padding_left),
                res.getDimensionPixelSize(R.dimen.dialog_view_padding_top),
                res.getDimensionPixelSize(R.dimen.dialog_view_padding_right),
                res.getDimensionPixelSize(R.dimen.dialog_view_padding_bottom)
        );
        setView(scroller);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(layout);

        TextView t = new TextView(context, null, R.attr.subheadingStyle);
        t.setText(R.string.system_load_baseline_dialog_prompt_raw);
        layout.addView(t);

        // Each meter is refreshed once at construction so it shows values before the first poll
        // sample.
        rawMeter = new LoadMeter(context);
        rawMeter.updateLoadValues();
        layout.addView(rawMeter);

        t = new TextView(context, null, R.attr.subheadingStyle);
        t.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(false, halfSpacing));
        t.setText(R.string.system_load_baseline_dialog_prompt_adjusted);
        layout.addView(t);

        adjustedMeter = new LoadMeter(context);
        adjustedMeter.updateLoadValues();
        layout.addView(adjustedMeter);

        LinearLayout baselineLayout = new LinearLayout(context);
        baselineLayout.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(true, halfSpacing));
        layout.addView(baselineLayout);

        t = new TextView(context, null, R.attr.subheadingStyle);
        t.setText(R.string.system_load_baseline_dialog_prompt_baseline);
        baselineLayout.addView(t);

        baselineSpinner = new AppCompatSpinner(context, null, R.attr.dropdownStyle);
        baselineSpinner.setLayoutParams(LayoutHelper.createWeightedLinearLayoutParams(true, false, 1));
        {
            List<String> values = new ArrayList<>(21);
            // Index 0 is the "Automatic" entry, and the loop then adds "0" through "20".
            values.add(res.getString(R.string.system_load_baseline_dialog_value_automatic));
            for (int i = 0; i <= maxBaseline; i++) {
                values.add(String.valueOf(i));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context,
                    android.R.layout.simple_spinner_dropdown_item,
                    values
            );
            baselineSpinner.setAdapter(adapter);
            baselineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The list position maps to a baseline by subtracting one, so position 5 gives
                    // 4. Position 0 gives -1, which is replaced by CpuLoad.getMinLoad() for this
                    // preview only. reportSelection still reports -1 for that entry.
                    int baseline = position - 1;
                    if (baseline < 0) {
                        baseline = CpuLoad.getMinLoad();
                    }
                    adjustedMeter.setBaseline(baseline);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing
                }
            });

            baselineLayout.addView(baselineSpinner);
        }

        t = new TextView(context);
        t.setText(R.string.system_load_baseline_dialog_message);
        t.setLayoutParams(LayoutHelper.createLinearLayoutParamsTopMargin(false, halfSpacing));
        layout.addView(t);
    }

    /**
     * Opens the dialog preset to the stored baseline. When the user confirms, the value is saved
     * to AppPreferences before the optional listener is told.
     */
    public static void showLoadBaseline(final Context context, final BaselineListener listener) {
        final AppPreferences prefs = AppPreferences.from(context);

        LoadBaselineDialog dialog = new LoadBaselineDialog(context);
        dialog.setBaseline(prefs.getSystemLoadBaseline());
        dialog.setBaselineListener(new BaselineListener() {
            @Override
            public void onBaselineSet(int baseline) {
                prefs.setSystemLoadBaseline(baseline);
                if (listener != null) {
                    listener.onBaselineSet(baseline);
                }
            }
        });
        dialog.show();
    }

    private void reportSelection() {
        if (listener == null) {
            return;
        }

        // This uses the same position minus one mapping as the spinner listener, but without
        // substituting the minimum load, so "Automatic" is stored as -1.
        int baseline = baselineSpinner.getSelectedItemPosition() - 1;

        listener.onBaselineSet(baseline);
    }

    public void setBaselineListener(BaselineListener listener) {
        this.listener = listener;
    }

    public void setBaseline(int baseline) {
        // The baseline is clamped to the range -1 to maxBaseline, then shifted by one to get a
        // list index. For example, 35 becomes 20 and index 21, while -7 becomes -1 and index 0.
        int selectItemIndex = Math.min(maxBaseline, Math.max(-1, baseline)) + 1;
        baselineSpinner.setSelection(selectItemIndex);
        // The meter receives the clamped value directly, so -1 reaches it here instead of
        // CpuLoad.getMinLoad().
        adjustedMeter.setBaseline(Math.min(maxBaseline, Math.max(-1, baseline)));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This guard keeps a second onStart from starting another polling thread.
        if (pollThread == null) {
            pollThread = new Thread(pollTask);
            pollThread.start();
        }
    }

    @Override
    protected void onStop() {
        // Setting the flag lets the poll loop exit after its current sleep. The thread is not
        // joined.
        stopped = true;
        super.onStop();
    }
}
