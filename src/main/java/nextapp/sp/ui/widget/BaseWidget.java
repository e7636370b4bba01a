package nextapp.sp.ui.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.util.DeviceFeatures;
import nextapp.sp.util.PlotSize;

public abstract class BaseWidget extends WidgetProvider {

    private static final PlotSize DEFAULT_SIZE = new PlotSize(160, 160);

    /**
     * Renders a translucent red card with a centred message into a bitmap sized to the widget.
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

        // Widget size is in dp and is converted to pixels before layout.
        PlotSize widgetSize = getWidgetSize(context, appWidgetManager, appWidgetId);

        desiredW = LayoutHelper.dpToPixels(context, widgetSize.width);
        desiredH = LayoutHelper.dpToPixels(context, widgetSize.height);

        v.measure(desiredW, desiredH);
        v.layout(0, 0, desiredW, desiredH);
        // Measure and layout must come first, or the drawing cache would hold an empty view.
        v.buildDrawingCache(true);
        return v.getDrawingCache(true);
    }

    /**
     * Falls back to 160 x 160 dp below API 16 or when no options are available.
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

        // A missing width reads as 0, and any width under 160 dp is raised to 160.
        int dpWidth = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), 160);
        // Height ignores the reported height and keeps a 16:10 shape, e.g. 160 gives 100 and 250
        // gives 156.
        int dpHeight = 10 * dpWidth / 16;

        return new PlotSize(dpWidth, dpHeight);
    }
}
