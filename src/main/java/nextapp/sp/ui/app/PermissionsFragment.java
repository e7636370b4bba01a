/*
 * Lists an app's permissions under group headings, with one card per permission. loadData() places
 * each permission from the host's app data into a declared group, or a synthetic group found from
 * its name, or else an ungrouped bucket, all kept in a map keyed by group name. buildContent()
 * then renders the groups in sorted order, or shows a notice when there are none.
 */
package nextapp.sp.ui.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import nextapp.sp.R;
import nextapp.sp.apps.AppData;
import nextapp.sp.apps.AppData.PermissionEntry;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.ToastHelper;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.CardListView.CardRenderer;

public class PermissionsFragment extends LoadingFragment {

    /**
     * Declaration order sets the sort order between groups, so STANDARD groups come before the
     * ungrouped bucket.
     */
    private enum GroupType {
        STANDARD, UNGROUPED, APP_PROVIDED
    }

    private Activity activity;
    /**
     * Keyed by group name. The ungrouped bucket has a null name and sits under the null key, which
     * HashMap allows.
     */
    private Map<String, PermissionGroup> groups;
    private HostActivity host;
    private Resources resources;

    public static PermissionsFragment newInstance() {
        return new PermissionsFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // host is set here and cleared in onDetach(). The cast requires the attaching context to be a
        // HostActivity.
        host = (HostActivity) context;
    }

    /**
     * Depends on activity and resources set in onCreate(). Each permission goes to its declared group,
     * otherwise to a synthetic group matched by the permission name, otherwise to the ungrouped
     * bucket.
     */
    @Override
    public void loadData() {
        final PackageManager pm = activity.getPackageManager();
        final AppData appData = host.getAppEntry();

        groups = new HashMap<String, PermissionGroup>();
        final PermissionGroup ungrouped = new PermissionGroup(GroupType.UNGROUPED);

        for (final PermissionEntry permission : appData.permissions) {
            PermissionGroup group = null;
            try {
                // Each declared group is looked up once and reused for later permissions of the
                // same group.
                if (permission.group != null) {
                    group = groups.get(permission.group);
                    if (group == null) {
                        group = new PermissionGroup(pm, permission.group);
                        groups.put(group.name, group);
                    }
                }
            } catch (final PackageManager.NameNotFoundException e) {
                group = null;
            }
            if (group == null) {
                final nextapp.sp.apps.PermissionGroup synthetic = nextapp.sp.apps.PermissionGroup.findByPermission(permission.name);
                if (synthetic != null) {
                    group = groups.get(synthetic.name);
                    if (group == null) {
                        // Synthetic groups use the STANDARD type, so they sort among the declared
                        // groups by label.
                        group = new PermissionGroup(synthetic.name, resources.getString(synthetic.labelResId));
                        groups.put(group.name, group);
                    }
                }
            }
            if (group == null) {
                group = ungrouped;
            }
            group.permissions.add(permission);
        }

        // The bucket is added only when it has entries, so an app with no permissions leaves the
        // map empty.
        if (ungrouped.permissions.size() > 0) {
            groups.put(ungrouped.name, ungrouped);
        }
    }

    @Override
    public void buildContent() {
        // An empty map shows a centred notice in the progress container and returns before any
        // card is added or updateAdapter() is called.
        if (groups.size() == 0) {
            final TextView tv = new TextView(activity);
            tv.setText(R.string.app_permissions_notice_none);
            final FrameLayout.LayoutParams flp = LayoutHelper.createFrameLayoutParams(false, false);
            flp.gravity = Gravity.CENTER;
            tv.setLayoutParams(flp);
            getProgressContainer().addView(tv);
            return;
        }

        final CardListView clv = getContentView();
        // Both margins are twice the card dimensions, which insets the text inside each card.
        final int horizontalMargin = resources.getDimensionPixelSize(R.dimen.card_horizontal_margin) * 2;
        final int verticalMargin = resources.getDimensionPixelSize(R.dimen.card_vertical_margin) * 2;

        // The TreeSet orders the groups by compareGroup(): by type first, then by label.
        for (final PermissionGroup group : new TreeSet<PermissionGroup>(groups.values())) {
            clv.addText(group.label);
            for (final PermissionEntry permission : group.permissions) {
                clv.addCard(new CardRenderer() {
                    @Override
                    public void render(final CardView v) {
                        final TextView tv = new TextView(activity);
                        tv.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                        // Falls back to the raw permission name when no label is available.
                        tv.setText(permission.label == null ? permission.name : permission.label);
                        // Permissions that are not granted are drawn struck through.
                        if (!permission.granted) {
                            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                        // Tapping shows the raw permission name, which the card hides whenever a
                        // label exists.
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                ToastHelper.showToast(activity, permission.name);
                            }
                        });

                        v.addView(tv);
                    }
                });
            }
        }

        clv.updateAdapter();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = getResources();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    private class PermissionGroup implements Comparable {
        private final GroupType type;
        private final String name;
        private final List<PermissionEntry> permissions;
        private final CharSequence label;

        /**
         * Ungrouped bucket, with a null name and a fixed label taken from resources.
         */
        private PermissionGroup(final GroupType type) {
            this.type = type;
            name = null;
            label = activity.getString(R.string.synthetic_permission_group_ungrouped);
            permissions = new ArrayList<PermissionEntry>();
        }

        /**
         * Declared group whose label is loaded from the package manager. An unknown name throws
         * NameNotFoundException, which loadData() catches.
         */
        private PermissionGroup(final PackageManager pm, final String name) throws PackageManager.NameNotFoundException {
            type = GroupType.STANDARD;
            this.name = name;
            permissions = new ArrayList<PermissionEntry>();
            final PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(name, 0);
            label = groupInfo.loadLabel(pm);
        }

        private PermissionGroup(final String name, final CharSequence label) {
            type = GroupType.STANDARD;
            this.name = name;
            this.label = label;
            permissions = new ArrayList<PermissionEntry>();
        }

        /**
         * Falls back to the name wherever a label is null. Example: a STANDARD group compared with
         * the UNGROUPED bucket returns a negative value from enum order, whatever their labels.
         */
        public int compareGroup(final PermissionGroup toCompare) {
            if (type != toCompare.type) {
                return type.compareTo(toCompare.type);
            }
            if ((label != null) && (toCompare.label != null)) {
                return String.valueOf(label).compareTo(String.valueOf(toCompare.label));
            }
            if (label != null) {
                return String.valueOf(label).compareTo(toCompare.name);
            }
            if (toCompare.label != null) {
                return name.compareTo(String.valueOf(toCompare.label));
            }
            return name.compareTo(toCompare.name);
        }

        @Override
        public int compareTo(final Object o) {
            // The cast means groups can only be compared with other PermissionGroup instances.
            final PermissionGroup toCompare = (PermissionGroup) o;
            return compareGroup(toCompare);
        }
    }
}
