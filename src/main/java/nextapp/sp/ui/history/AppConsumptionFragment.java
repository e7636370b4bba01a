/*
 * Backs history tabs whose rows are PowerConsumption entries. Its view holder reads each row's
 * resource key and picks a label and icon for each of the four row kinds. It then colors the row
 * by its position. Taps go to a different dialog or app screen depending on the key type, and a
 * long press opens an AppDialog for app rows only. Icons missing from the cache are loaded in the
 * background. They are applied later through onIconLoaded, but only if the recycled holder still
 * shows the same package.
 */
package nextapp.sp.ui.history;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.apps.PackageEntry;
import nextapp.sp.hardware.SystemId;
import nextapp.sp.history.PowerConsumption;
import nextapp.sp.process.ProcessKey;
import nextapp.sp.process.ProcessType;
import nextapp.sp.process.PowerCategory;
import nextapp.sp.process.SharedUserIds;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.app2.AppDialog;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.ui.app2.ShareGroupDialog;
import nextapp.sp.util.Util;

abstract class AppConsumptionFragment extends ConsumptionFragment<PowerConsumption> {
    /**
     * The click listeners read packageName, category and item when the event fires, so they always
     * act on the row most recently passed to bind.
     */
    class AppViewHolder extends ItemViewHolder implements IconLoader.IconCallback {

        private Drawable icon;
        private CharSequence label;
        private String iconKey;
        private String packageName;
        private AppEntry item;
        private ProcessKey category;

        AppViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // category stays null until the first bind, so a tap before then does nothing.
                    if (category == null) {
                        return;
                    }
                    switch (category.type) {
                    case PROCESS_SHARED_USER_ID:
                        ShareGroupDialog.showDetailsDialog(context, packageName, dataSource, range);
                        break;
                    case PROCESS_APP:
                        AppLauncher.startAppActivity(context, packageName, -1, true, AppConstants.Source.HISTORY, range, 0);
                        break;
                    case PROCESS_SYSTEM_UID:
                        // bind has already stripped any leading '#' from packageName, so "#1000"
                        // arrives here as "1000". A non-numeric id opens no dialog.
                        int uid;
                        try {
                            uid = Integer.parseInt(packageName);
                        } catch (NumberFormatException e) {
                            break;
                        }
                        HistoryDetailDialog.show(context, uid);
                        break;
                    case POWER_RESOURCE:
                        ConsumptionDetailDialog.show(context, category);
                        break;
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // item is set only for PROCESS_APP rows, so a long press on any other row
                    // returns false and leaves the event unconsumed.
                    if (item == null) {
                        return false;
                    }
                    AppDialog appDialog = new AppDialog(context, item, AppDialog.ItemKind.HISTORY, AppConstants.Source.HISTORY);
                    appDialog.show();
                    return true;
                }
            });
        }

        @Override
        public void onIconLoaded(final AppEntry item, final Drawable icon) {
            // The handler was created in onCreate, so the icon is applied on that handler's thread
            // rather than the loader's.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The holder may have been rebound before the icon arrived. App rows match on
                    // packageName, and shared-user rows match on iconKey, which is null for every
                    // other row kind.
                    if ((category.type == ProcessType.PROCESS_APP && packageName.equals(item.getPackageName())) || Util.equalsNullSafe(iconKey, item.getPackageName())) {
                        iconView.setImageDrawable(icon);
                    }
                }
            });
        }

        /**
         * Every field is reassigned here; iconKey and item are cleared first so values from a
         * recycled row cannot leak into this one.
         */
        void bind(PowerConsumption stats, int position) {
            Resources resources = AppConsumptionFragment.this.getResources();

            packageName = stats.name;
            iconKey = null;
            category = stats.toResourceKey();
            item = null;

            switch (category.type) {
            case POWER_RESOURCE:
                PowerCategory c = PowerCategory.fromKey(category);
                if (c == null) {
                    // A key with no matching PowerCategory shows its raw name in brackets, e.g.
                    // "[foo]", with no icon.
                    label = "[" + packageName + "]";
                    icon = null;
                } else {
                    label = resources.getString(c.labelRes);
                    icon = resources.getDrawable(c.iconRes);
                }
                break;
            case PROCESS_SYSTEM_UID:
                SystemId systemId = null;
                try {
                    // The packageName field itself is rewritten, e.g. "#1000" becomes "1000", and
                    // parses to uid 1000 for SystemId.fromId.
                    if (packageName.length() > 0 && packageName.charAt(0) == '#') {
                        packageName = packageName.substring(1);
                    }
                    int uid = Integer.parseInt(packageName);
                    systemId = SystemId.fromId(uid);
                } catch (NumberFormatException e) {
                    // Not a number; the raw id is shown instead.
                }
                // If the uid is unknown or not numeric, the id string is shown through the
                // uid_format string.
                label = systemId == null ? resources.getString(R.string.uid_format, packageName) : systemId.getDisplayName(context);
                icon = resources.getDrawable(R.drawable.ic_consbox_shell);
                break;
            case PROCESS_APP:
                label = dataSource.getAppLabel(packageName);
                // With no registry label, the package name and a default icon are used and no
                // async load is started.
                if (label == null) {
                    label = packageName;
                    icon = resources.getDrawable(R.drawable.ic_app_default);
                } else {
                    // On a cache miss the icon stays null until onIconLoaded supplies it.
                    icon = IconLoader.getCached("app_card", packageName);
                    if (icon == null) {
                        IconLoader.load(context, "app_card", new PackageEntry(packageName), this);
                    }
                }
                // This entry is what the long-press AppDialog opens.
                item = new ListItem(packageName, label, dataSource);
                break;
            case PROCESS_SHARED_USER_ID:
                // This counts the packages sharing this uid; it drives the suffix below.
                int packageCount = dataSource.getPackageCount(dataSource.getUid(packageName));
                SharedUserIds.SharedUserInfo suInfo = SharedUserIds.lookup(stats.name, dataSource);
                if (suInfo == null) {
                    icon = resources.getDrawable(R.drawable.ic_app_default);
                    label = stats.name;
                } else {
                    label = suInfo.getLabel(context);
                    if (suInfo.packageName == null) {
                        icon = resources.getDrawable(R.drawable.ic_app_default);
                    } else {
                        iconKey = suInfo.packageName;
                        icon = IconLoader.getCached("app_card", iconKey);
                        if (icon == null) {
                            IconLoader.load(context, "app_card", new PackageEntry(iconKey), this);
                        }
                    }
                }
                // Any count other than one, including zero, adds the count_apps plural in
                // parentheses at 0.7 size. For a count of 3, the label becomes "Label (…3…)".
                if (packageCount != 1) {
                    label = TextSpans.appendSmallText(label + " ", "(" + resources.getQuantityString(R.plurals.count_apps, packageCount, packageCount) + ")", 0.7f);
                }
                break;
            }
            iconView.setImageDrawable(icon);
            titleView.setText(label);

            // colors holds 11 entries, so rows 0 to 9 get colors[0] to colors[9], and every later
            // row shares the last entry. The mask keeps only the alpha bits in 0xaf, so an opaque
            // color gets alpha 0xaf (175 of 255).
            if (position < 10) {
                int color = colors[position % colors.length];
                usageView.setBackgroundColor(color & 0xafffffff);
                legendView.setBackgroundColor(color);
            } else {
                usageView.setBackgroundColor(colors[colors.length - 1] & 0xafffffff);
                legendView.setBackgroundColor(colors[colors.length - 1]);
            }
        }
    }
}
