/*
 * Binds one app's card in a permission list: icon, title, package name and, depending on mode, a
 * switch, a settings button or a struck-through title. The adapter builds one holder per card view
 * with a SelectionListener, then calls bind for each position. bind raises the binding flag while
 * it sets the switch, so the checked-change listener does not report those changes as user
 * choices. Icons arrive later through onIconLoaded, which posts through the handler and applies
 * the drawable only if the holder still shows the same package.
 */
package nextapp.sp.ui.apps;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.apps.AppEntry;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.app2.IconLoader;
import nextapp.sp.util.Util;

class AppCardHolder extends RecyclerView.ViewHolder implements IconLoader.IconCallback {
    /**
     * Receives the user's switch changes, called only when bind is not running and an entry has
     * been bound.
     */
    interface SelectionListener {
        void onSelectionChanged(AppEntry appEntry, boolean enabled);
    }

    /**
     * Chooses what bind shows in extended mode: no control, the switch, a colored title note with
     * no switch, or the settings button.
     */
    enum RevocableState {
        NOT_REVOCABLE, REVOCABLE, REVOCABLE_OLD_API, NETWORK
    }

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descriptionView;
    private final SwitchCompat enabledSwitch;
    private final ImageView settingsView;
    /**
     * True only while bind runs, so switch changes that bind itself makes are not forwarded to the
     * SelectionListener.
     */
    private boolean binding = false;

    /**
     * The entry from the latest bind; null until the first bind, which the card click and switch
     * listeners check before acting.
     */
    private AppEntry appInfo;

    private final Context context;
    /**
     * Bound to the thread that built the holder; onIconLoaded uses it to apply icon results on
     * that thread.
     */
    private final Handler handler = new Handler();

    AppCardHolder(View view, final SelectionListener listener) {
        super(view);

        this.context = view.getContext();
        this.iconView = (ImageView) view.findViewById(R.id.app_icon);
        this.titleView = (TextView) view.findViewById(R.id.app_title);
        this.descriptionView = (TextView) view.findViewById(R.id.app_description);
        this.enabledSwitch = (SwitchCompat) view.findViewById(R.id.permission_enabled);
        this.settingsView = (ImageView) view.findViewById(R.id.permission_settings);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before the first bind are ignored.
                if (appInfo == null) return;

                AppLauncher.startAppActivityDefault(context, appInfo.getPackageName(), -1, true, AppConstants.EventType.PERMISSIONS);
            }
        });

        this.settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLauncher.openAppSettings(context, appInfo.getPackageName());
            }
        });

        this.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips changes caused by setChecked inside bind; without this check, rebinding a
                // recycled card would report a toggle the user never made.
                if (binding) return;
                final AppEntry appData = AppCardHolder.this.appInfo;
                if (appData == null) return;

                listener.onSelectionChanged(appData, isChecked);
            }
        });

        this.enabledSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally does nothing.
            }
        });
    }

    @Override
    public void onIconLoaded(final AppEntry entry, final Drawable drawable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Holders are recycled, so an icon that arrives late for an older entry is
                // dropped. For example, a holder bound to package A and then rebound to B ignores
                // A's icon if it arrives afterwards.
                if (entry != null && appInfo.getPackageName().equals(entry.getPackageName())) {
                    iconView.setImageDrawable(drawable);
                }
            }
        });
    }

    void bind(final AppEntry appInfo, RevocableState revocable, boolean enabled, boolean extendedMode) {
        this.binding = true;
        this.appInfo = appInfo;
        final CharSequence title = appInfo.getLabel();
        final String packageName = appInfo.getPackageName();

        // Clears the previous icon first, so a recycled card does not show the last app's icon
        // while the new one loads.
        this.iconView.setImageDrawable(null);
        IconLoader.load(this.context, "app_card", appInfo, this);

        // When the label equals the package name, the name is shown once as the title and the
        // description row is hidden instead of repeating it.
        if (Util.equalsNullSafe(title, packageName)) {
            this.titleView.setText(packageName);
            this.descriptionView.setText(null);
            this.descriptionView.setVisibility(View.GONE);
        } else {
            this.titleView.setText(title);
            this.descriptionView.setText(packageName);
            this.descriptionView.setVisibility(View.VISIBLE);
        }

        if (extendedMode) {
            switch (revocable) {
            case NOT_REVOCABLE:
                this.settingsView.setVisibility(View.GONE);
                this.enabledSwitch.setVisibility(View.GONE);
                break;
            case REVOCABLE:
                this.settingsView.setVisibility(View.GONE);
                this.enabledSwitch.setVisibility(View.VISIBLE);
                this.enabledSwitch.setChecked(enabled);
                break;
            case REVOCABLE_OLD_API:
                this.settingsView.setVisibility(View.GONE);
                this.enabledSwitch.setVisibility(View.GONE);
                // Starts from the title set just above and appends a colored note, so it has to
                // run after the title is set.
                SpannableStringBuilder titleBuilder = new SpannableStringBuilder(this.titleView.getText());
                titleBuilder.append(" ");
                TextSpans.appendSpan(titleBuilder, this.context.getString(R.string.permissions_note_override_only),
                        new ForegroundColorSpan(this.context.getResources().getColor(R.color.override_enable_text_dark)));
                this.titleView.setText(titleBuilder);
                break;
            case NETWORK:
                this.settingsView.setVisibility(View.VISIBLE);
                this.enabledSwitch.setVisibility(View.GONE);
                break;
            }
        } else {
            this.settingsView.setVisibility(View.GONE);
            this.enabledSwitch.setVisibility(View.GONE);
            // Outside extended mode there are no controls, so a disabled entry is shown by
            // striking through its title. The flag is cleared explicitly because the TextView
            // keeps its paint flags from one bind to the next.
            if (enabled) {
                this.titleView.setPaintFlags(this.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                this.titleView.setPaintFlags(this.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        this.binding = false;
    }
}
