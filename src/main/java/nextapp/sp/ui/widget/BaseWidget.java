/*
 * Base for the app's widget providers. It makes sure one WidgetManager exists for each process,
 * and it renders views to bitmaps at the widget's size. The size comes from the widget's options
 * on API 16 and above and falls back to 160×160 dp otherwise. renderView draws any view with exact
 * measure specs, and renderPlaceholder builds a translucent red panel with a message saying
 * history monitoring is disabled.
 */
package nextapp.sp.ui.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.util.DeviceFeatures;
import nextapp.sp.util.PlotSize;

public abstract class BaseWidget extends WidgetProvider {

    private static final PlotSize DEFAULT_SIZE = new PlotSize(160, 160);

    /**
     * Shared by every subclass and every widget in the process; it is created lazily in onReceive
     * and never replaced.
     */
    private static WidgetManager widgetManager;

    /**
     * The first widget broadcast of the process starts the WidgetManager, which then refreshes
     * every widget on its alarm and broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The class lock makes concurrent first broadcasts create only one manager. The
        // application context is used so the manager does not hold the short-lived receiver
        // context.
        synchronized (BaseWidget.class) {
            if (widgetManager == null) {
                widgetManager = new WidgetManager(context.getApplicationContext());
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Lays the view out at the widget's size and draws it into a bitmap.
     */
    protected static Bitmap renderView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, View v) {
        PlotSize widgetSize = getWidgetSize(context, appWidgetManager, appWidgetId);
        int desiredW = LayoutHelper.dpToPixels(context, widgetSize.width);
        int desiredH = LayoutHelper.dpToPixels(context, widgetSize.height);
        // EXACTLY specs force the view to the widget's pixel size whatever it would request
        // itself. The bitmap is then allocated at that same size so the layout and the drawing
        // match.
        v.measure(View.MeasureSpec.makeMeasureSpec(desiredW, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(desiredH, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, desiredW, desiredH);
        Bitmap bitmap = Bitmap.createBitmap(desiredW, desiredH, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Builds the message panel fresh on each call and returns the view's drawing cache at the
     * widget's pixel size.
     */
    protected static Bitmap renderPlaceholder(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        FrameLayout v = new FrameLayout(context);
        v.setBackgroundColor(0x4fff0000);

        TextView errorMessageText = new TextView(context);
        errorMessageText.setTextColor(0xffffffff);
        errorMessageText.setText(R.string.aw_history_monitoring_disabled);
        errorMessageText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams frameLayoutParamsV = LayoutHelper.createFrameLayoutParams(false, false);
        frameLayoutParamsV.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        errorMessageText.setLayoutParams(frameLayoutParamsV);
        v.addView(errorMessageText);

        int desiredW;
        int desiredH;

        PlotSize widgetSize = getWidgetSize(context, appWidgetManager, appWidgetId);

        desiredW = LayoutHelper.dpToPixels(context, widgetSize.width);
        desiredH = LayoutHelper.dpToPixels(context, widgetSize.height);

        v.measure(desiredW, desiredH);
        v.layout(0, 0, desiredW, desiredH);
        v.buildDrawingCache(true);
        return v.getDrawingCache(true);
    }

    /**
     * Returns the size in dp. Below API 16, or when the options bundle is null, the result is the
     * fixed 160×160 default.
     */
    protected static PlotSize getWidgetSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        PlotSize result = null;
        if(DeviceFeatures.sdkVersion >= 16) {
            result = readWidgetSize(context, appWidgetManager, appWidgetId);
        }
        if(result == null) {
            result = DEFAULT_SIZE;
        }
        return result;
    }

    @TargetApi(16)
    private static PlotSize readWidgetSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        if(options == null) return null;

        options.keySet();

        // A missing width key reads as 0, so the width never drops below 160 dp. The height keeps
        // a 16:10 ratio in integer division: 250 dp wide gives 2500 / 16 = 156 dp high.
        int dpWidth = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), 160);
        int dpHeight = 10 * dpWidth / 16;

        return new PlotSize(dpWidth, dpHeight);
    }
}
