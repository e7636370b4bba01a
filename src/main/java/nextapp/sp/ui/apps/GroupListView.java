/*
 * Shows the permission groups as a card list that is loaded in the background as soon as the view
 * is built. The constructor shows a spinner, then loadGroups runs a TaskThread that queries
 * ArchiveManager, sorts the result and posts showGroups through the handler, which swaps the
 * spinner for a RecyclerView. Each card shows the group label, an optional inverted icon and
 * counts of installed and system entries. Tapping a card passes the entry's name to the
 * GroupSelectListener if one is set.
 */
package nextapp.sp.ui.apps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import nextapp.sp.R;
import nextapp.sp.apps.ArchiveManager;
import nextapp.sp.apps.ComparableEntry;
import nextapp.sp.task.TaskException;
import nextapp.sp.task.TaskThread;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.view.MarginDecoration;
import nextapp.sp.util.ColorUtils;

public class GroupListView extends FrameLayout {
    /**
     * Receives the getName value of the tapped group entry.
     */
    public interface GroupSelectListener {
        void onGroupSelected(String packageName);
    }

    private final Resources resources;
    /**
     * Colors for the installed and system count segments of each card, read once at construction.
     */
    private final int userTextColor;
    private final int systemTextColor;

    /**
     * Bound to the thread that built the view; loadGroups uses it to bring the loaded list back to
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * May be null, in which case taps do nothing. It is read at click time, so it can be set after
     * construction while the load is still running.
     */
    private GroupSelectListener groupSelectListener;

    public GroupListView(Context context) {
        this(context, null);
    }

    public GroupListView(Context context, AttributeSet attrs) {
        super(context);

        this.resources = getResources();
        this.userTextColor = this.resources.getColor(R.color.app_text_user_dark);
        this.systemTextColor = this.resources.getColor(R.color.app_text_system_dark);

        // The spinner is added before the load starts, so the view is not empty while the query
        // runs.
        showLoading();
        loadGroups();
    }

    /**
     * Replaces any current children with a centered indeterminate ProgressBar.
     */
    private void showLoading() {
        removeAllViews();

        FrameLayout.LayoutParams lp = LayoutHelper.createFrameLayoutParams(false, false);
        lp.gravity = Gravity.CENTER;
        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setLayoutParams(lp);
        addView(spinner);
    }

    /**
     * Reached only through the handler post in loadGroups, so it changes the view hierarchy on the
     * view's own thread.
     */
    private void showGroups(List<ComparableEntry> groups) {
        Context contextWrapper = getContext();

        RecyclerView rv = new RecyclerView(contextWrapper, null, R.attr.verticalRecyclerViewStyle);

        MarginDecoration rvMarginDecoration = new MarginDecoration(this.resources.getDimensionPixelSize(R.dimen.card_element_margin));
        rv.addItemDecoration(rvMarginDecoration);

        int hMargin = this.resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
        int vMargin = this.resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin);
        rv.setPadding(hMargin, vMargin, hMargin, vMargin);
        // Turning off clipping lets cards scroll through the padding area instead of being cut off
        // at its edge.
        rv.setClipToPadding(false);
        rv.setLayoutManager(new LinearLayoutManager(contextWrapper));
        rv.setAdapter(new GroupAdapter(groups));

        // The spinner is removed only after the list is fully configured, so the swap happens in
        // one step.
        removeAllViews();
        addView(rv);
    }

    private void loadGroups() {
        TaskThread task = new TaskThread(GroupListView.class, this.resources.getString(R.string.task_description_database_operation), new Runnable() {
            @Override
            public void run() {
                ArchiveManager permissionManager = new ArchiveManager(getContext());

                try {
                    final List<ComparableEntry> groups = permissionManager.getPermissionGroups();
                    // Sorted by ComparableEntry's natural ordering before it is shown.
                    Collections.sort(groups);

                    // The list is handed back to the UI thread because showGroups adds and removes
                    // views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showGroups(groups);
                        }
                    });
                } catch (TaskException e) {
                    // The loading indicator stays in place.
                }
            }
        });
        task.start();
    }

    public void setOnGroupSelectListener(GroupSelectListener groupSelectListener) {
        this.groupSelectListener = groupSelectListener;
    }

    /**
     * Adapter over the sorted list it is given; it never changes the list, so the item count stays
     * fixed for its lifetime.
     */
    private class GroupAdapter extends RecyclerView.Adapter {
        private final List<ComparableEntry> groups;

        private GroupAdapter(List<ComparableEntry> groups) {
            this.groups = groups;
        }

        @Override
        public int getItemCount() {
            return this.groups.size();
        }

        @Override
        public GroupHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View v = inflater.inflate(R.layout.layout_permission_card, viewGroup, false);
            GroupHolder holder = new GroupHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // The cast holds because onCreateViewHolder only returns GroupHolder.
            GroupHolder ph = (GroupHolder) holder;
            ph.bind(this.groups.get(i));
        }
    }

    private class GroupHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView countView;
        private final ImageView iconView;

        /**
         * Set by bind from the entry's name; null until the first bind, so early taps do nothing.
         */
        private String packageName;
        private String label;

        /**
         * One listener per holder that reads the fields at click time, so it always follows the
         * group bound most recently.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (packageName == null) return;

                if (groupSelectListener != null) {
                    groupSelectListener.onGroupSelected(packageName);
                }
            }
        };

        private GroupHolder(View v) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.title);
            this.countView = (TextView) v.findViewById(R.id.count);
            this.iconView = (ImageView) v.findViewById(R.id.icon);

            v.setOnClickListener(clickListener);
        }

        private void bind(ComparableEntry group) {
            packageName = group.getName();
            label = group.getLabel();
            // Falls back to the name when the entry has no label.
            if (this.label == null) label = group.getName();
            this.titleView.setText(this.label);

            // The entry's value is used as a drawable resource id. A value of 0 means no icon, and
            // the old icon is cleared so a recycled card does not keep it.
            int iconId = group.getValue();
            if (iconId == 0) {
                iconView.setImageDrawable(null);
            } else {
                Drawable icon = resources.getDrawable(iconId);
                // The icon is inverted and drawn at alpha 192 out of 255, about 75% opacity.
                icon.setColorFilter(ColorUtils.INVERT_FILTER);
                icon.setAlpha(192);
                iconView.setImageDrawable(icon);
            }

            // Builds the count line. For example, primary 5 and secondary 2 gives "5
            // installed-suffix + 2 system-suffix", with each number bold, each suffix at 65% size
            // and each part in its own color. A zero count drops its part, and if both counts are
            // zero the text is empty.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int primary = group.getPrimaryCount();
            int secondary = group.getSecondaryCount();

            if (primary > 0) {
                // Marks the start of this segment so the color span covers both the number and its
                // suffix.
                int location = builder.length();
                TextSpans.appendSpan(builder, String.valueOf(primary), new StyleSpan(Typeface.BOLD));
                TextSpans.appendSpan(builder, " " + resources.getString(R.string.permissions_category_suffix_installed),
                        new RelativeSizeSpan(0.65f));
                builder.setSpan(new ForegroundColorSpan(userTextColor), location, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The separator is added only when both counts are positive.
                if (secondary > 0) {
                    builder.append(" + ");
                }
            }

            if (secondary > 0) {
                int location = builder.length();
                TextSpans.appendSpan(builder, String.valueOf(secondary), new StyleSpan(Typeface.BOLD));
                TextSpans.appendSpan(builder, " " + resources.getString(R.string.permissions_category_suffix_system),
                        new RelativeSizeSpan(0.65f));
                builder.setSpan(new ForegroundColorSpan(systemTextColor), location, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            this.countView.setText(builder);
        }
    }
}
