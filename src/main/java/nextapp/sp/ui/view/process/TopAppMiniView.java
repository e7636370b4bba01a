/*
 * Small tile that shows one app's name, icon and usage, bound from either a power record or a
 * process record. Both bind methods resolve a process key, set the label and usage text, and then
 * pick an icon. The icon is a fixed resource if the key has one, a default icon if no package name
 * is found, and otherwise an empty image while the icon loads asynchronously. The packageName
 * field records whose icon the tile is waiting for. onIconLoaded applies a delivered icon only if
 * it still matches, so a tile that was rebound in the meantime does not get a stale icon.
 */
package nextapp.sp.ui.view.process;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.PackageEntry;
import nextapp.sp.history.PowerConsumption;
import nextapp.sp.history.ProcessConsumption;
import nextapp.sp.process.PackageRegistry;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.process.ProcessLabels;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.util.Util;

public class TopAppMiniView extends LinearLayout implements IconLoader.IconCallback {
    private final TextView nameView;
    private final ImageView iconView;
    private final TextView usageView;
    /**
     * Package whose icon this tile is waiting for. It is cleared before each icon lookup and set
     * only when an asynchronous load starts.
     */
    private String packageName;

    public TopAppMiniView(Context context) {
        this(context, null);
    }

    public TopAppMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.layout_top_app_mini, this);

        nameView = (TextView) findViewById(R.id.app_name);
        iconView = (ImageView) findViewById(R.id.app_icon);
        usageView = (TextView) findViewById(R.id.app_usage);
    }

    @Override
    public void onIconLoaded(final AppEntry entry, final Drawable icon) {
        // View.post runs the check and the image update on the UI thread, whichever thread
        // delivers the callback. The comparison is made there, so it sees the latest binding.
        iconView.post(new Runnable() {
            @Override
            public void run() {
                if (Util.equalsNullSafe(entry.getPackageName(), packageName)) {
                    iconView.setImageDrawable(icon);
                }
            }
        });
    }

    public void bindPowerConsumption(PowerConsumption powerConsumption, PackageRegistry packageRegistry) {
        // A null record clears all three views, leaving an empty tile.
        if (powerConsumption == null) {
            nameView.setText(null);
            iconView.setImageDrawable(null);
            usageView.setText(null);
            return;
        }

        ProcessKey processKey = powerConsumption.toResourceKey();
        // Cleared before the lookup, so an icon still loading for an earlier binding is discarded
        // when it arrives.
        packageName = null;
        Context context = getContext();

        nameView.setText(ProcessLabels.getLabel(context, packageRegistry, processKey));

        // Power use is divided by 1000 and passed to appendSmallText together with the mAh unit
        // string.
        usageView.setText(TextSpans.appendSmallText(String.valueOf(powerConsumption.powerUse / 1000),
                context.getString(R.string.units_mah)));

        int resourceId = ProcessLabels.getIconRes(packageRegistry, processKey);
        if (resourceId != 0) {
            iconView.setImageResource(resourceId);
        } else {
            packageName = ProcessLabels.getPackageName(packageRegistry, processKey);
            if (packageName == null) {
                iconView.setImageResource(R.drawable.ic_app_default);
            } else {
                // The image is cleared first so the previous app's icon does not show while the
                // new one loads.
                iconView.setImageDrawable(null);
                IconLoader.load(getContext(), "mini", new PackageEntry(packageName), this);
            }
        }
    }

    public void bindProcessConsumption(ProcessConsumption power, PackageRegistry packageRegistry) {
        // The record itself must be non-null; only a null key produces the empty tile.
        ProcessKey key = power.toIdentity();
        packageName = null;
        if (key == null) {
            nameView.setText(null);
            iconView.setImageDrawable(null);
            usageView.setText(null);
            return;
        }
        Context context = getContext();

        nameView.setText(ProcessLabels.getLabel(context, packageRegistry, key));
        // The usage text is the record's percent, formatted by formatPercentOneDecimal.
        usageView.setText(TextSpans.formatPercentOneDecimal(power.percent));

        int resourceId = ProcessLabels.getIconRes(packageRegistry, key);
        if (resourceId != 0) {
            iconView.setImageResource(resourceId);
        } else {
            packageName = ProcessLabels.getPackageName(packageRegistry, key);
            if (packageName == null) {
                iconView.setImageResource(R.drawable.ic_app_default);
            } else {
                iconView.setImageDrawable(null);
                IconLoader.load(getContext(), "mini", new PackageEntry(packageName), this);
            }
        }
    }
}
