/*
 * Shows one top-app entry as a name, a formatted usage figure and an icon in a vertical layout.
 * setApp fills in the text at once and, for entries with a package, clears the icon and asks
 * IconLoader for it with this view as the callback. onIconLoaded posts the result to the UI thread
 * and shows it only if the view still shows that package, so a late icon cannot land on a view
 * that has since been rebound to another entry.
 */
package nextapp.sp.ui.widget.process;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.app.AppDescriptor;
import nextapp.sp.app.PackageAppDescriptor;
import nextapp.sp.ui.icon.IconLoader;
import nextapp.sp.ui.usage.TopApps;
import nextapp.sp.ui.util.UiUtil;
import nextapp.sp.util.StringUtil;

public class TopAppMiniView extends LinearLayout implements IconLoader.Callback {
    private final TextView appName;
    private final ImageView appIcon;
    private final TextView appUsage;

    /**
     * Package whose icon is awaited; null when the view is empty or the entry has no package.
     */
    private String packageName;

    public TopAppMiniView(Context context) {
        this(context, null);
    }

    public TopAppMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.layout_top_app_mini, this);

        appName = (TextView) findViewById(R.id.app_name);
        appIcon = (ImageView) findViewById(R.id.app_icon);
        appUsage = (TextView) findViewById(R.id.app_usage);
    }

    @Override
    public void onIconLoaded(final AppDescriptor app, final Drawable icon) {
        appIcon.post(new Runnable() {
            @Override
            public void run() {
                // Drops icons for a package that this view no longer shows.
                if (!StringUtil.equal(app.getPackageName(), packageName)) {
                    return;
                }
                appIcon.setImageDrawable(icon);
            }
        });
    }

    public void setApp(TopApps.Entry app) {
        if(app == null) {
            packageName = null;

            appName.setText(null);
            appIcon.setImageDrawable(null);
            appUsage.setText(null);
            return;
        }

        packageName = app.hasPackage ? app.packageName : null;

        appName.setText(app.name);
        appUsage.setText(UiUtil.formatUsage(app.usage));

        if(packageName == null) {
            appIcon.setImageResource(R.drawable.ic_app_default);
        } else {
            // Clears the previous icon while the new one loads.
            appIcon.setImageDrawable(null);
            IconLoader.load(getContext(), new PackageAppDescriptor(packageName), this);
        }
    }
}
