/*
 * start builds the intent, picks a branch by the component class's supertype, and lets run advance
 * time. write then lays out the view if needed, draws it into a bitmap and hands it to printTexts,
 * which walks the visible tree.
 */
package nextapp.sp;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts a component of the app as Android would, under Robolectric.
 * An activity (the manifest's launcher activity by default) is launched from an intent, the main
 * looper runs for a few seconds, then the window is written to target/start.png and its visible
 * texts are printed. A service is created and started; an app widget provider is bound and updated.
 * Properties: start.component (class name), start.extras (name=value,name:int=1,name:bool=true),
 * start.layout (a widget's layout name), start.seconds, start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String component = System.getProperty("start.component", "");
        // An empty property means the launcher intent; a given class name is resolved against the
        // app's own package.
        Intent intent = component.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setComponent(new ComponentName(context, component));
        // Each comma-separated item is name=value: "count:int=3" puts int 3 under "count",
        // "on:bool=true" puts a boolean, and anything else puts a string. Items without '=',
        // including the empty property, are skipped.
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = extra.substring(0, eq), value = extra.substring(eq + 1);
            if (name.endsWith(":int")) {
                // 4 is the length of ":int", stripped from the name; 5 below is the length of
                // ":bool".
                intent.putExtra(name.substring(0, name.length() - 4), Integer.parseInt(value));
            } else if (name.endsWith(":bool")) {
                intent.putExtra(name.substring(0, name.length() - 5), Boolean.parseBoolean(value));
            } else {
                intent.putExtra(name, value);
            }
        }
        // The branch is chosen by the class's type, not by what the manifest declares.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Service.class.isAssignableFrom(type)) {
            // startCommand(0, 1) passes no flags and start id 1.
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            run(3);
            System.out.println("Service started: " + type.getName());
        } else if (AppWidgetProvider.class.isAssignableFrom(type)) {
            // getIdentifier returns 0 when no layout of that name exists.
            int layout = context.getResources().getIdentifier(System.getProperty("start.layout", ""), "layout",
                    context.getPackageName());
            int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(type.asSubclass(AppWidgetProvider.class),
                    layout);
            run(3);
            // May be null, in which case write produces nothing.
            View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
            System.out.println("Widget " + id + " of " + type.getName());
            write(view);
        } else {
            // setup drives the activity through create, start, resume and making it visible before
            // the looper runs.
            Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
            run(Integer.getInteger("start.seconds", 4));
            write(activity.getWindow().getDecorView());
        }
    }

    private static void run(int seconds) throws InterruptedException {
        // Ten steps per second: 4 seconds gives 40 rounds of 100 ms real sleep, each followed by
        // idling the main looper 100 ms forward so posted and delayed tasks run.
        for (int i = 0; i < seconds * 10; ++i) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void write(View view) throws Exception {
        if (view == null) {
            return;
        }
        // A view never laid out has width 0; it is measured at exactly 1080 pixels wide and up to
        // 1920 high, then laid out at that size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // At least 1 by 1, since a bitmap cannot have a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
        printTexts(view);
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
