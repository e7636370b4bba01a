/*
 * Recycler view holder that shows an app's icon, label and package name on a card and reports taps
 * to listeners. bind stores the entry, starts an asynchronous icon load and builds a title that
 * may carry coloured suffixes or a disabled badge. The click handlers and the icon callback read
 * the current entry when they run. A holder rebound to another app therefore ignores late icons
 * and reports the entry it now shows.
 */
package nextapp.sp.ui.app2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.apps.AppData;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.util.Util;

/**
 * Shared code for card views displaying app information.
 */
public class AppCardHolder extends RecyclerView.ViewHolder
        implements IconLoader.IconCallback {

    public interface AppClickListener {
        void onAppSelected(AppEntry app);
    }

    protected final Context context;
    protected final ImageView icon;
    protected final TextView title;
    protected final TextView description;
    private final Handler handler = new Handler();
    /**
     * The entry currently bound; it is null until the first bind, and clicks are ignored while it
     * is null.
     */
    private AppEntry app;

    public AppCardHolder(View view, final AppClickListener clickListener, final AppClickListener longClickListener) {
        super(view);

        context = view.getContext();
        icon = (ImageView) view.findViewById(R.id.app_icon);
        title = (TextView) view.findViewById(R.id.app_title);
        description = (TextView) view.findViewById(R.id.app_description);

        view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time so a recycled holder reports the entry it currently
                    // shows.
                    AppEntry entry = app;
                    if (entry == null) {
                        return;
                    }

                    clickListener.onAppSelected(entry);
                }
            });

        if (longClickListener != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AppEntry entry = app;
                        if (entry == null) {
                            // Returns true even with no entry, so the long press is always
                            // consumed.
                            return true;
                        }

                        longClickListener.onAppSelected(entry);
                        return true;
                    }
            });
        }
    }

    /**
     * Appends a space and the suffix text, coloured and at 60% size. Example: a 4-char label
     * becomes 5 chars with the space, so both spans run from index 5 to the new length; exclusive
     * spans keep later suffixes from inheriting them.
     */
    private CharSequence appendSuffix(CharSequence label, int suffixResId, int colorResId) {
        Resources res = context.getResources();

        SpannableStringBuilder builder = new SpannableStringBuilder(label);
        builder.append(" ");
        int start = builder.length();
        builder.append(res.getString(suffixResId));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(res.getColor(colorResId));
        builder.setSpan(colorSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        builder.setSpan(sizeSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public void bind(AppEntry appEntry) {
        app = appEntry;
        CharSequence titleText = appEntry.getLabel();
        String descriptionText = appEntry.getPackageName();

        // Clears any icon left from a previous binding before the asynchronous load returns.
        icon.setImageDrawable(null);
        IconLoader.load(context, "app_card", appEntry, this);

        // When the label equals the package name, the description line is hidden so the same text
        // is not shown twice.
        if (Util.equalsNullSafe(titleText, descriptionText)) {
            description.setText(null);
            description.setVisibility(View.GONE);
            titleText = descriptionText;
        } else {
            description.setText(descriptionText);
            description.setVisibility(View.VISIBLE);
        }

        if (appEntry instanceof AppData) {
            AppData appData = (AppData) appEntry;

            long now = System.currentTimeMillis();
            // 72 hours in milliseconds
            long recentCutoff = now - 259200000L;

            // New wins over updated: an install inside the 72 hour window takes the first suffix,
            // and the modified time is then not checked. Both tests exclude times at or after now.
            if (appData.installTime > recentCutoff && appData.installTime < now) {
                titleText = appendSuffix(titleText, R.string.apps_suffix_new, R.color.app_text_new_dark);
            } else if (appData.lastModified > recentCutoff && appData.lastModified < now) {
                titleText = appendSuffix(titleText, R.string.apps_suffix_updated, R.color.app_text_updated_dark);
            }

            // This suffix is added on top of any new or updated suffix.
            if (appData.needsStoragePermission()) {
                titleText = appendSuffix(titleText, R.string.apps_suffix_unrestricted,
                        R.color.app_text_unrestricted_dark);
            }
        }

        if (appEntry.isEnabled()) {
            title.setText(titleText);
        } else {
            // Disabled entries get the FlagLabels badge in front of the built title.
            title.setText(FlagLabels.disabledLabel(context, titleText));
        }
    }

    @Override
    public void onIconLoaded(final AppEntry app, final Drawable icon) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The icon arrives on the loader thread; this runs on the holder's handler and
                // drops the icon if the holder has since been bound to a different package.
                if (AppCardHolder.this.app != null &&
                        AppCardHolder.this.app.getPackageName().equals(app.getPackageName())) {
                    AppCardHolder.this.icon.setImageDrawable(icon);
                }
            }
        });
    }
}
