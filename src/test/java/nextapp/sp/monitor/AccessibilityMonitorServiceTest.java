/*
 * Binds the accessibility monitor service and sends it a window event for a mail app. It checks
 * that the app then shows in the user history screen reached from the drawer, without the
 * warning's action text. Destroying the service must mark it as no longer running.
 */
package nextapp.sp.monitor;

import static nextapp.sp.ui.device.Views.texts;
import static nextapp.sp.ui.device.Views.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;

import nextapp.sp.R;
import nextapp.sp.history.ForegroundTrackerTest;
import nextapp.sp.ui.MainActivity;
import nextapp.sp.ui.history2.UserHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class AccessibilityMonitorServiceTest {

    @Test
    public void foregroundAppIsRecordedAndShownInUserHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The mail package is given the Main activity that windowEvent names.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.mail", "com.example.mail.Main"));
        // Android binds the service once the user turns it on, then feeds it window events.
        ServiceController<AccessibilityMonitorService> controller =
                Robolectric.buildService(AccessibilityMonitorService.class).create().bind();
        assertTrue(AccessibilityMonitorService.isRunning());
        controller.get().onAccessibilityEvent(ForegroundTrackerTest.windowEvent("com.example.mail"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_user_history));
        // Idling the main looper commits the navigation's fragment transaction, so the pager and
        // its pages exist.
        shadowOf(activity.getMainLooper()).idle();
        View page = null;
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The user history page is a child of the pager fragment held in the container, so it is
        // searched among the pager's child fragments.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof UserHistoryFragment) page = f.getView();
        }
        final View log = page;
        // The check is handed to waitFor rather than asserted at once, since the list may fill
        // after the looper has idled.
        waitFor(() -> texts(log).contains("com.example.mail"));
        // While the service runs, the warning's action text must be absent.
        assertFalse(texts(log).contains(app.getString(R.string.user_history_warning_action)));

        controller.destroy();
        assertFalse(AccessibilityMonitorService.isRunning());
    }
}
