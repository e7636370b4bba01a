/*
 * Drives the main screen's overview cards under Robolectric. Before each test two history entries
 * are saved and MainActivity is taken through setup; after each test it is paused, stopped and
 * destroyed. Tests find cards by class among the direct children of the content layout and read
 * their text fields, tap each card and check which fragment fills the container, and exercise the
 * stop button and the help menu. screen() idles the main looper before every lookup, so fragment
 * swaps from the last click or back press have landed; Views.waitFor polls for text the cards fill
 * in later.
 */
package nextapp.sp.ui.overview;

import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import nextapp.sp.R;
import nextapp.sp.history.HistoryEntry;
import nextapp.sp.history.HistoryStore;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.analysis.AnalysisTabsFragment;
import nextapp.sp.ui.apps.AppsPagerFragment;
import nextapp.sp.ui.device.DeviceTabsFragment;
import nextapp.sp.ui.history.HistoryPagerFragment;
import nextapp.sp.ui.history2.UserHistoryPagerFragment;
import nextapp.sp.ui.live.LivePagerFragment;
import nextapp.sp.ui.setup.DebugSetupActivity;
import nextapp.sp.ui.view.process.ProcessorOverviewCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static nextapp.sp.ui.device.Views.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Twenty minutes of stored history, discharging from 85% to 80%.
        long now = System.currentTimeMillis();
        // Runs i = 1 then i = 0, so entries are saved oldest first: i = 1 covers now−20 min to
        // now−10 min with level 850, and i = 0 covers now−10 min to now with level 800.
        for (int i = 1; i >= 0; i--) {
            HistoryEntry entry = new HistoryEntry(now - (i + 1) * 600000L, now - i * 600000L);
            entry.batteryLevel = 800 + 50 * i;
            new HistoryStore(RuntimeEnvironment.getApplication()).saveMasterEntry(entry);
        }
        // The history is saved before the activity is built, so the overview can read it when it
        // first loads.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Takes the activity through the rest of its lifecycle, so each test's activity is
        // finished before the next test builds its own.
        controller.pause().stop().destroy();
    }

    private Fragment screen() {
        // Running the queued main-thread work first lets findFragmentById return the fragment that
        // the latest tap or back press put in the container.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Only direct children of contentLayout are checked, and the first one of the type wins; a
     * missing card fails the test with the card's class name.
     */
    private <T extends View> T card(Class<T> type) {
        ViewGroup cards = screen().getView().findViewById(R.id.contentLayout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (type.isInstance(cards.getChildAt(i))) return type.cast(cards.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowThisMachine() throws Exception {
        assertEquals("Processor activity", text(card(ProcessorOverviewCard.class), R.id.processor_activity_title));
        // The user app count is filled in after the first draw, so the test polls until the field
        // holds only digits.
        waitFor(() -> text(card(AppsOverviewCard.class), R.id.apps_user).matches("\\d+"));
        // The rate comes from the two seeded entries; until it is worked out the field does not
        // yet end in "/hr".
        waitFor(() -> text(card(AnalysisOverviewCard.class), R.id.battery_rate).endsWith("/hr"));
        assertEquals("Discharge rate", text(card(AnalysisOverviewCard.class), R.id.battery_rate_label));
        // Twenty minutes of seeded history is under two hours, so the history card shows its
        // limited-data note.
        waitFor(() -> text(card(HistoryOverviewCard.class), R.id.limited_data).equals("History covers less than two hours."));
        assertTrue(text(card(DeviceOverviewCard.class), R.id.overview_device_model).contains(Build.MODEL));
        assertEquals("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                text(card(DeviceOverviewCard.class), R.id.overview_device_os));
        // These two cards are only checked for presence: card() throws if either is missing.
        card(StatusOverviewCard.class);
        card(UserHistoryOverviewCard.class);
    }

    @Test
    public void cardTapsOpenTheirScreens() {
        // Each row pairs a card class with the fragment class that a tap on that card must put on
        // screen.
        Object[][] taps = {
                {ProcessorOverviewCard.class, LivePagerFragment.class},
                {StatusOverviewCard.class, LivePagerFragment.class},
                {HistoryOverviewCard.class, HistoryPagerFragment.class},
                {UserHistoryOverviewCard.class, UserHistoryPagerFragment.class},
                {AppsOverviewCard.class, AppsPagerFragment.class},
                {AnalysisOverviewCard.class, AnalysisTabsFragment.class},
                {DeviceOverviewCard.class, DeviceTabsFragment.class},
        };
        for (Object[] tap : taps) {
            // The cast is unchecked because the table holds plain Objects; each first column is a
            // View subclass.
            card((Class<? extends View>) tap[0]).performClick();
            assertEquals(tap[1], screen().getClass());
            // Going back restores the overview, so the next card() call finds the cards again.
            activity.onBackPressed();
        }
        // This card's action button starts another activity instead of swapping the fragment, so
        // the started intent is checked.
        card(EnhancedStatsOverviewCard.class).findViewById(R.id.action).performClick();
        assertEquals(DebugSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void killAllEndsBackgroundProcessesAndHelpOpens() throws Exception {
        FloatingActionButton fab = screen().getView().findViewById(R.id.fab);
        // A long press on the stop button ends background processes and reports the count in a
        // snackbar.
        fab.performLongClick();
        // The expected text is the plural message built for a count of zero, with 0 as its
        // argument.
        String done = activity.getResources().getQuantityString(R.plurals.app_toast_process_end_all, 0, 0);
        waitFor(() -> {
            View text = activity.findViewById(android.support.design.R.id.snackbar_text);
            return text != null && ((TextView) text).getText().toString().equals(done);
        });
        // Help is opened through the options-menu handler directly, and its dialog's message must
        // begin with the help text.
        screen().onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The overview shows"));
    }
}
