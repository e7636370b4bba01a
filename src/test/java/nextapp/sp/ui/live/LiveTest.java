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
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.hardware.CpuInfo;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.app.AppActivity;

import static nextapp.sp.ui.device.Views.find;
import static nextapp.sp.ui.device.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class LiveTest {
    private final Application app = RuntimeEnvironment.getApplication();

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

    private MainActivity activity;

    /** Starts the main window, picks "live" in its drawer and returns its page of the given type. */
    private <T extends Fragment> T openLive(Class<T> type) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_live, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment live = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // This host lets the app read other processes' /proc entries, so the running tab comes first.
        assertEquals(2, ((ViewPager) live.getView()).getAdapter().getCount());
        ((ViewPager) live.getView()).setCurrentItem(type == LiveFragment.class ? 1 : 0);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : live.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getName());
    }

    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.app_title)).getText().toString());
        return out;
    }

    @Test
    public void statusPageShowsEveryMeterAndRefreshesThem() throws Exception {
        // The clock restarts with each test; the tracker's last read time (static) would hold off new reads until it is passed.
        ReflectionHelpers.setField(CpuInfo.usageTracker, "lastUpdateTime", 0L);
        // StatFs is served by the host: it is given this machine's figures for the storage root.
        File root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        View status = openLive(LiveFragment.class).getView();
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
    public void runningPageListsProcessesFiltersSortsAndOpensTheProcessMenu() throws Exception {
        ProcessListFragment running = openLive(ProcessListFragment.class);
        // Hidden system processes are folded into one group row, below the processor card.
        waitFor(() -> find(running.getView(), RecyclerView.class).size() == 1
                && texts(running.getView()).stream().anyMatch(t -> t.matches("\\d+ process(es)?")));
        RecyclerView list = find(running.getView(), RecyclerView.class).get(0);

        running.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_system_processes_all));
        waitFor(() -> list.getAdapter().getItemCount() > 3 && texts(list).contains(app.getString(R.string.process_system_detail)));
        running.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_by_name));
        waitFor(() -> titles(list).size() > 2 && titles(list).stream().sorted().collect(Collectors.toList()).equals(titles(list)));

        // A long press on a process row opens its menu; "details" opens the app screen on its status tab.
        list.getChildAt(1).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof AppContextMenu);
        find(menu.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getText().toString().equals(app.getString(R.string.action_app_details))).findFirst().get().performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AppConstants.EventType.STATUS.id, started.getStringExtra(AppConstants.EXTRA_EVENT_TYPE));

        // The stop button ends background processes on a long press.
        find(running.getView(), FloatingActionButton.class).get(0).performLongClick();
        View window = activity.getWindow().getDecorView();
        waitFor(() -> texts(window).stream().anyMatch(t -> t.matches("\\d+ apps? (was|were) stopped\\.")));
    }
}
