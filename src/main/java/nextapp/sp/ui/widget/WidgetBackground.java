/*
 * Maps widget theme names from the preferences to card background drawables and applies the chosen
 * one to a widget's RemoteViews. The theme name is cached in static fields and only re-read when
 * the cache is older than AppPreferences.getStartTime().
 */
package nextapp.sp.ui.widget;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.AppPreferences;
import nextapp.sp.R;

public class WidgetBackground {

    private static final Map<String, WidgetBackground> BACKGROUNDS;

    /**
     * Starts at Long.MIN_VALUE so the first call always reads the theme preference.
     */
    private static long lastThemeCheck = Long.MIN_VALUE;

    private static String cachedTheme;

    static {
        Map<String, WidgetBackground> backgrounds = new HashMap<String, WidgetBackground>();

        backgrounds.put("simple_dark", new WidgetBackground(R.drawable.bg_card_trans_dark));
        backgrounds.put("simple_darker", new WidgetBackground(R.drawable.bg_card_trans_darker));
        backgrounds.put("simple_black", new WidgetBackground(R.drawable.bg_card_black));
        backgrounds.put("simple_light", new WidgetBackground(R.drawable.bg_card_trans_light));

        BACKGROUNDS = Collections.unmodifiableMap(backgrounds);
    }

    public static void applyBackground(Context context, RemoteViews remoteViews) {
        // A re-read happens only when the last check is earlier than the preference start time;
        // otherwise the cached theme name is reused without touching the preferences.
        if(lastThemeCheck < AppPreferences.getStartTime()) {
            lastThemeCheck = System.currentTimeMillis();
            cachedTheme = AppPreferences.from(context).getWidgetTheme();
        }
        WidgetBackground background = cachedTheme == null ? null : BACKGROUNDS.get(cachedTheme);
        // An unknown or null theme passes resource id 0, and setBackgroundResource(0) removes the
        // background, so the widget layout has no card.
        remoteViews.setInt(R.id.widget_layout, "setBackgroundResource", background == null ? 0 : background.backgroundResId);
    }

    private final int backgroundResId;

    private WidgetBackground(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }
}
