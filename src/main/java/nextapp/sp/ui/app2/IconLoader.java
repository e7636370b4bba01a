package nextapp.sp.ui.app2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import nextapp.sp.apps.AppEntry;
import nextapp.sp.util.LruMap;

/**
 * Asynchronous mechanism to fetch the icon from an AppEntry, loading it in the background when it
 * is not already available.
 */
public final class IconLoader {

    /**
     * One queued icon request. Its key is "kind/packageName", e.g. "app_card/" followed by the
     * package name, so one app can cache separate icons per use.
     */
    private static class IconRequest {
        private final AppEntry app;
        private final IconCallback callback;
        private final Context context;
        private final String key;

        private IconRequest(Context context, String kind, AppEntry app, IconCallback callback) {
            this.context = context;
            this.app = app;
            this.callback = callback;

            this.key = kind + "/" + app.getPackageName();
        }

        /**
         * Runs on the loader thread. Both cache checks hold the cache lock, but the icon is loaded
         * outside it so other callers are not blocked. Two requests for the same key may therefore
         * both load and put.
         */
        private void deliver() {
            Drawable image;

            synchronized (cache) {
                image = cache.getAndTouch(key);
            }

            if (image == null) {
                image = app.getIcon(context);

                synchronized (cache) {
                    cache.put(key, image);
                }
            }

            // The callback is called on the loader thread. Receivers must move to their UI thread
            // themselves.
            callback.onIconLoaded(app, image);
        }
    }

    private static class LoaderThread extends Thread {

        @Override
        public void run() {
            for(;;) {
                IconRequest req;

                // The check for an empty queue and the clearing of "loading" share the lock that
                // load() uses. A request added just before the exit is therefore still served, or
                // load() sees "loading" false and starts a new thread.
                synchronized (IconLoader.class) {
                    if (pending.size() == 0) {
                        IconLoader.loading = false;
                        break;
                    }

                    req = pending.remove(0);
                }

                req.deliver();
            }
        }
    }

    public interface IconCallback {

        /**
         * Called with the requested icon when it is available.
         */
        void onIconLoaded(AppEntry app, Drawable icon);
    }

    private static boolean loading;

    /**
     * At most 32 icons are kept. Guarded by its own monitor, separate from the IconLoader.class
     * lock on the queue.
     */
    private static final LruMap<String, Drawable> cache =
            new LruMap<String, Drawable>(32);

    /**
     * FIFO queue of requests. Guarded by IconLoader.class together with "loading".
     */
    private static final List<IconRequest> pending = new ArrayList<>();

    /**
     * Get a cached icon
     *
     * @param kind A string identifying the specific use of the icon.
     * @param packageName The package name of the app for which the icon is intended.
     * @return A cached icon, or null if not cached.
     */
    public static Drawable getCached(String kind, String packageName) {
        synchronized (cache) {
            return cache.get(kind + "/" + packageName);
        }
    }

    /**
     * Load the requested icon asynchronously. Successive calls to this method will generally
     * result in a single shared loading thread running once at a time.
     *
     * @param context An appropriate context for icon loading.
     * @param kind A string to identify the specific use of the icon (for example, for card view).
     * @param appEntry The {@link AppEntry} for which the icon is intended.
     * @param callback A callback for receiving the icon.
     */
    public static void load(Context context, String kind,
            AppEntry appEntry, IconCallback callback) {
        IconRequest req = new IconRequest(context, kind, appEntry,
                callback);

        synchronized (IconLoader.class) {
            pending.add(req);

            // At most one loader thread is running at a time. Requests are served in the order
            // added.
            if (!loading) {
                loading = true;
                new LoaderThread().start();
            }
        }
    }
}
