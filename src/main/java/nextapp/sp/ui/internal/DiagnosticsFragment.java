/*
 * Builds a scrolling column of four buttons, each of which starts one check on a new background
 * thread. The checks export the database to external storage, load battery stats, load network
 * stats, or export app data into the archive store. The first three report back by posting a
 * dialog through a Handler made in onCreateView, so the dialog is shown on the main thread; the
 * archive test only writes to the log. The activity and handler fields are set in onCreateView,
 * and the actions can only be started from buttons built there.
 */
package nextapp.sp.ui.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppDataExporter;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.history.DatabaseExporter;
import nextapp.sp.battery.BatteryStats;
import nextapp.sp.d.netstats.NetStats;

public class DiagnosticsFragment extends android.support.v4.app.Fragment {
    /**
     * Set in onCreateView and read by the worker threads, both to build dialogs and to pass a
     * Context to the exporters.
     */
    private Activity activity;
    /**
     * Created in onCreateView, which runs on the main thread, so runnables that workers post to it
     * also run on the main thread.
     */
    private Handler handler;

    public static DiagnosticsFragment newInstance() {
        return new DiagnosticsFragment();
    }

    /**
     * Writes the database to a file at the top of external storage, named SystemPanelDB_ followed
     * by the current time in milliseconds and .db, so each backup gets a new name. Success or
     * failure is shown as a dialog holding the full path.
     */
    private void backupDatabase() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File f = new File(Environment.getExternalStorageDirectory(), "SystemPanelDB_" + System.currentTimeMillis() + ".db");
                try {
                    DatabaseExporter.exportDatabase(activity, f);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                .setMessage("Stored database: " + f.getAbsolutePath())
                                .show();
                        }
                    });
                } catch (final IOException ex) {
                    Log.d(AppConstants.LOG_TAG, "Failed to store database.", ex);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                .setMessage("Failed to store  database: " + f.getAbsolutePath() + ", " + ex.getMessage())
                                .show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads battery stats with a second argument of 0, then shows either the number of lines
     * returned or the error message in a dialog.
     */
    private void testBatteryStats() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // lineCount is read on the worker thread, and only the final int crosses over
                    // to the main thread.
                    final int lines = BatteryStats.getInstance(getContext(), 0L).lineCount;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                    .setMessage("Retrieved battery stats, lines: " + lines)
                                    .show();
                        }
                    });
                } catch (final IOException e) {
                    Log.d(AppConstants.LOG_TAG, "Failed to retrieve battery stats.", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                .setMessage("Failed to retrieve battery stats: " + e.getMessage())
                                .show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Follows the same pattern as the battery test, for network stats: either the line count or
     * the error text ends up in a dialog.
     */
    private void testNetStats() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int lines = NetStats.getInstance(getContext(), 0L).lineCount;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                .setMessage("Retrieved net stats, lines: " + lines)
                                .show();
                        }
                    });
                } catch (final IOException e) {
                    Log.d(AppConstants.LOG_TAG, "Failed to retrieve net stats.", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                .setMessage("Failed to retrieve net stats: " + e.getMessage())
                                .show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Exports the data of one fixed package name through a new ArchiveManager; the outcome is only
     * logged, with no dialog.
     */
    private void testArchiveStore() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArchiveManager archiveManager = new ArchiveManager(activity);
                    AppDataExporter.exportAppData(activity, archiveManager, "nextapp.fx");
                    Log.d(AppConstants.LOG_TAG, "Archived.");
                } catch (IOException e) {
                    Log.d(AppConstants.LOG_TAG, "Fail", e);
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();
        handler = new Handler();

        // The column sits inside a ScrollView, so every button stays reachable on a short screen.
        ScrollView scrollView = new ScrollView(activity);

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(ll);

        Button b;
        b = new Button(activity);
        b.setText("Backup Database");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupDatabase();
            }
        });
        ll.addView(b);

        b = new Button(activity);
        b.setText("Test Battery Stats");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testBatteryStats();
            }
        });
        ll.addView(b);

        b = new Button(activity);
        b.setText("Test Net Stats");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testNetStats();
            }
        });
        ll.addView(b);

        b = new Button(activity);
        b.setText("Test Archive Store");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testArchiveStore();
            }
        });
        ll.addView(b);

        return scrollView;
    }
}
