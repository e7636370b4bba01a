package nextapp.sp.ui.live;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.app.AppActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    public static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView tv : views(v, TextView.class, new ArrayList<TextView>())) out.add(tv.getText().toString());
        return out;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long real = System.nanoTime();
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The app's clock follows the real one, so the 2 s and 5 s samplers see time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - real));
            real = System.nanoTime();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the main window and picks "live" in its drawer; returns the live pager. */
    private ViewPager openLive(MainActivity[] activity) {
        activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity[0].findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_live, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewPager) activity[0].getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static <T extends Fragment> T page(ViewPager pager, MainActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getName());
    }

    @Test
    public void statusPageShowsEveryMeterAndRefreshesThem() throws Exception {
        // StatFs is served by the host: it is given this machine's figures for the storage root.
        File root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        MainActivity[] a = new MainActivity[1];
        ViewPager pager = openLive(a);
        // This host lets the app read other processes' /proc entries, so the running tab comes first.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View status = page(pager, a[0], LiveFragment.class).getView();
        List<String> texts = texts(status);
        for (String title : new String[]{"Processor", "Network", "Signal", "Memory", "Internal storage", "Battery", "Temperature"}) {
            assertTrue(title, texts.contains(title));
        }
        // The 2 s poller fills the per-core pies; the 5 s loop fills the memory and storage totals.
        waitFor(() -> texts(status).stream().anyMatch(t -> t.matches("[1-9]\\d*%")));
        waitFor(() -> texts(status).get(texts(status).indexOf("Memory") + 1).matches("[1-9].*[KMG]"));
        waitFor(() -> texts(status).get(texts(status).indexOf("Internal storage") + 1).matches("[1-9].*[KMGT]B?"));
    }

    @Test
    public void runningPageListsProcessesFiltersAndOpensTheProcessMenu() throws Exception {
        MainActivity[] a = new MainActivity[1];
        ViewPager pager = openLive(a);
        ProcessListFragment running = page(pager, a[0], ProcessListFragment.class);
        // Hidden system processes are folded into one group row, below the processor card.
        waitFor(() -> views(running.getView(), RecyclerView.class, new ArrayList<RecyclerView>()).size() == 1
                && texts(running.getView()).stream().anyMatch(t -> t.matches("\\d+ process(es)?")));
        RecyclerView list = views(running.getView(), RecyclerView.class, new ArrayList<RecyclerView>()).get(0);

        running.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_system_processes_all));
        waitFor(() -> list.getAdapter().getItemCount() > 3 && texts(list).contains(app.getString(R.string.process_system_detail)));
        running.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_by_name));
        waitFor(() -> texts(list).contains(app.getString(R.string.process_system_detail)));

        // A long press on a process row opens its menu; "details" opens the app screen on its status tab.
        list.getChildAt(1).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof AppContextMenu);
        views(menu.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()).stream()
                .filter(t -> t.getText().toString().equals(app.getString(R.string.action_app_details))).findFirst().get().performClick();
        Intent started = shadowOf(a[0]).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AppConstants.EventType.STATUS.id, started.getStringExtra(AppConstants.EXTRA_EVENT_TYPE));

        // The stop button ends background processes on a long press.
        menu.dismiss();
        views(running.getView(), FloatingActionButton.class, new ArrayList<FloatingActionButton>()).get(0).performLongClick();
        View window = a[0].getWindow().getDecorView();
        waitFor(() -> texts(window).stream().anyMatch(t -> t.matches("\\d+ apps? (was|were) stopped\\.")));
    }
}
