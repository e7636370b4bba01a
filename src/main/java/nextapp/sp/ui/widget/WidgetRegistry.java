/*
 * Process-wide record of widget provider classes. It answers whether any widgets, or any
 * monitor-data widgets, are currently placed. Providers are added through register with a flag
 * word. The two answers are cached as nullable Booleans and recomputed from AppWidgetManager after
 * clearCache, which register and the widget provider's add and remove callbacks call. All access
 * to the shared set and caches goes through the class lock.
 */
package nextapp.sp.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class WidgetRegistry {

    private static class ProviderInfo {
        private final Class providerClass;

        private final int flags;

        private ProviderInfo(Class providerClass, int flags) {
            this.providerClass = providerClass;
            this.flags = flags;
        }
    }

    /**
     * ProviderInfo does not override equals or hashCode, so each register call adds its own entry,
     * even for a class that is already present.
     */
    private static final Set<ProviderInfo> providers = new HashSet<ProviderInfo>();

    /**
     * Null means not yet computed. true or false is the last result from hasWidgets and stays
     * until clearCache.
     */
    private static Boolean anyWidgetCache;

    private static Boolean monitorWidgetCache;

    /**
     * Counts placed widgets per registered provider, keyed by simple class name. Nothing is cached
     * here, so every call queries AppWidgetManager.
     */
    public static synchronized Map<String, Integer> getWidgetCounts(Context context) {
        Map<String, Integer> result = new HashMap<String, Integer>();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for(ProviderInfo provider : providers) {
            ComponentName componentName = new ComponentName(context, provider.providerClass);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            result.put(provider.providerClass.getSimpleName(), appWidgetIds.length);
        }

        return Collections.unmodifiableMap(result);
    }

    public static void clearCache() {
        synchronized(WidgetRegistry.class) {
            anyWidgetCache = null;
            monitorWidgetCache = null;
        }
    }

    /**
     * Clears both caches after adding the provider, so a newly registered class is included in the
     * next check.
     */
    public static void register(Class providerClass, int flags) {
        synchronized(WidgetRegistry.class) {
            ProviderInfo providerInfo = new ProviderInfo(providerClass, flags);
            providers.add(providerInfo);
            clearCache();
        }
    }

    /**
     * Only providers with flag bit 1 are queried. The first one with at least one placed widget
     * ends the search with true. No providers, or none with widgets, gives a cached false.
     */
    public static boolean hasMonitorWidgets(Context context) {
        synchronized(WidgetRegistry.class) {
            if(monitorWidgetCache == null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                for(ProviderInfo provider : providers) {
                    // Flag bit 1 marks providers that use monitor data.
                    if((provider.flags & 1) != 0) {
                        ComponentName componentName = new ComponentName(context, provider.providerClass);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                        if(appWidgetIds.length > 0) {
                            monitorWidgetCache = true;
                            return true;
                        }
                    }
                }
                monitorWidgetCache = false;
                return false;
            } else {
                return monitorWidgetCache;
            }
        }
    }

    /**
     * Checks every registered provider regardless of flags and stops at the first one with a
     * placed widget. With no registered providers the cached answer is false.
     */
    public static boolean hasWidgets(Context context) {
        synchronized(WidgetRegistry.class) {
            if(anyWidgetCache == null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                for(ProviderInfo provider : providers) {
                    ComponentName componentName = new ComponentName(context, provider.providerClass);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    if(appWidgetIds.length > 0) {
                        anyWidgetCache = true;
                        return true;
                    }
                }
                anyWidgetCache = false;
                return false;
            } else {
                return anyWidgetCache;
            }
        }
    }

}
