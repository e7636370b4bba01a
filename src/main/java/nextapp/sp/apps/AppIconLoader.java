/*
 * Loads an installed package's icon through the PackageManager and shrinks it first when it is a
 * large bitmap. getAppIcon does the lookup and passes the result to scaleDown. Both return null
 * when the package is unknown or scaling fails.
 */
package nextapp.sp.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class AppIconLoader {

    /**
     * Only bitmap drawables wider and taller than 512 pixels are rescaled, so that the longer side
     * becomes 384. For example, 1024x768 gives a scale of 0.375 and a 384x288 copy; 600x400 is
     * returned as is. Any other drawable comes back unchanged, and an out-of-memory or runtime
     * failure returns null.
     */
    private static Drawable scaleDown(Context context, Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) return drawable;
        
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <=  512) return drawable;
        if (h <= 512) return drawable;
        
        try {
            float targetScale = 384.0f / Math.max(w, h);
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (targetScale * w), (int) (targetScale * h), false);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (OutOfMemoryError ooe) {
            return null;
        } catch (RuntimeException re) {
            return null;
        }
    }
    
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            Drawable drawable = packageManager.getApplicationIcon(packageName);
            if (drawable == null) return null;
            return scaleDown(context, drawable);
        } catch (PackageManager.NameNotFoundException nnfe) {
            return null;
        }
    }
}
