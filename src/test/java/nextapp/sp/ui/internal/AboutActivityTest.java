/*
 * Checks the about screen's tabs: the info tab's loaded texts, its garbage-collection button and
 * the eleven icon taps that turn diagnostics on, then the privacy, libraries and license texts and
 * the diagnostics tab's buttons. open switches the one shared pager to a tab and settles the main
 * looper before its texts are read. The diagnostics tab appears once the diagnostics preference is
 * set, so the last test sets it before building the activity.
 */
package nextapp.sp.ui.internal;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.ui.base.TabPagerAdapter;

import static nextapp.sp.ui.device.Views.click;
import static nextapp.sp.ui.device.Views.find;
import static nextapp.sp.ui.device.Views.settle;
import static nextapp.sp.ui.device.Views.texts;
import static nextapp.sp.ui.device.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class AboutActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the same pager for every tab, so a caller can keep one reference and switch pages
     * with further calls.
     */
    private static ViewPager open(AboutActivity a, int tab) throws InterruptedException {
        ViewPager pager = a.findViewById(R.id.container);
        pager.setCurrentItem(tab);
        settle(100);
        return pager;
    }

    @Test
    public void infoTabShowsSystemInfoAndElevenTapsEnableDiagnostics() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View pager = a.findViewById(R.id.container);
        // The compacted-memory text serves as the sign that the info tab has loaded.
        waitFor(() -> texts(pager).contains(app.getString(R.string.about_resources_memory_compact)));
        List<String> texts = texts(pager);
        assertTrue(texts.contains(app.getString(R.string.about_edition_free)));
        assertTrue(texts.contains(app.getString(R.string.about_prompt_md5)));
        assertTrue(texts.contains(app.getString(R.string.about_prompt_permission_location)));
        assertTrue(texts.contains(app.getString(R.string.about_prompt_history_records)));
        assertTrue(texts.contains(app.getString(R.string.about_heading_widgets)));

        // Garbage collection reloads the tab; the rebuilt list holds the icon once.
        find(pager, Button.class).get(0).performClick();
        // Gives the reload started by the button time to rebuild the list before the icons are
        // counted.
        settle(1500);
        assertEquals(1, find(pager, ImageView.class).size());

        ImageView icon = find(pager, ImageView.class).get(0);
        // Exactly eleven taps; the preference and the toast are checked right after the last one.
        for (int i = 0; i < 11; i++) icon.performClick();
        assertTrue(AppPreferences.from(app).isDiagnostics());
        assertEquals(app.getString(R.string.about_diagnostic_enabled), ShadowToast.getTextOfLatestToast());
        // A new activity reads the preference, and the added diagnostics tab raises the count to
        // five.
        a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(5, ((TabLayout) a.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void privacyLibrariesAndLicenseTabsShowTheirTexts() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ViewPager pager = open(a, 1);
        // The privacy text is compared in full, so any change in its wording fails this check.
        assertTrue(texts(pager).contains("Nothing. Device Monitor does not send any of the information it reads or"
                + " records to anyone. It has no account, no tracking and no analytics."));
        open(a, 2);
        waitFor(() -> texts(pager).contains(app.getString(R.string.about_libraries_description)));
        open(a, 3);
        assertTrue(texts(pager).contains("Apache Commons Compress"));
        // Each tab has its own id: the libraries id leads to the libraries tab.
        assertEquals(2, ((TabPagerAdapter) pager.getAdapter()).positionForTabId(R.string.about_title_libraries));
    }

    @Test
    public void diagnosticsBackUpTheDatabaseAndRunTheDumps() throws Exception {
        AppPreferences.from(app).setDiagnostics(true);
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The info tab opens the history database.
        waitFor(() -> app.getDatabasePath("SystemRecord.db").exists());
        ViewPager pager = open(a, 4);
        String[] buttons = {"Backup Database", "Test Battery Stats", "Test Net Stats"};
        String[] replies = {"Stored database: ", "battery stats", "net stats"};
        for (int i = 0; i < 3; i++) {
            // Counting shown dialogs before the click lets the wait tell this button's reply apart
            // from earlier ones.
            int shown = ShadowDialog.getShownDialogs().size();
            click(pager, buttons[i]);
            waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
            Dialog d = ShadowDialog.getLatestDialog();
            String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
            // Each reply must contain its expected phrase; on failure the whole reply is reported
            // as the assertion message.
            assertTrue(message, message.contains(replies[i]));
            // Dismissed so the next button's dialog becomes the latest one.
            d.dismiss();
        }
        // The backup must leave exactly one .db file in external storage, the same size as the
        // live database.
        File[] copies = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".db"));
        assertEquals(1, copies.length);
        assertEquals(app.getDatabasePath("SystemRecord.db").length(), copies[0].length());

        // The app-data export test has no such package here and logs its failure.
        click(pager, "Test Archive Store");
        // Matching both the message and the throwable text ties this log entry to the export
        // attempt rather than to any other Fail entry.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> "Fail".equals(l.msg)
                && String.valueOf(l.throwable).contains("nextapp.fx")));
    }
}
