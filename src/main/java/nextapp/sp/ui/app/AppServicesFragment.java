/*
 * Shows an app's services as a list of cards and, when root is enabled and host.getArchivePath()
 * is null, lets the user switch services on or off in an edit mode entered through a floating
 * button. ServiceAdapter hands entries of services.services to ServiceViewHolder. Each holder's
 * switch records any difference from the service's original enabled state in the two change sets
 * the holders share. A second press sends those sets to PackageDialogs: success finishes and
 * relaunches the activity, while cancel, error or an empty change set clear the sets and leave
 * edit mode.
 */
package nextapp.sp.ui.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.apps.AppData;
import nextapp.sp.ui.AppLauncher;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.app2.FlagLabels;
import nextapp.sp.ui.app2.PackageDialogs;
import nextapp.sp.ui.view.MarginDecoration;

public class AppServicesFragment extends AppSupportFragment {
    /**
     * Row count and bound item are read from services.services on every call, and onCreateView
     * assigns services before this adapter is created.
     */
    private class ServiceAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return services.services.length;
        }

        public ServiceViewHolder createServiceHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_service_card, parent, false);
            return new ServiceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindService((ServiceViewHolder) holder, position);
        }

        public void bindService(ServiceViewHolder holder, int position) {
            AppData.ServiceInfo service = services.services[position];
            holder.bindService(service);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createServiceHolder(parent, viewType);
        }
    }

    /**
     * One card row showing the service name and its qualifier, plus a switch in edit mode only,
     * whose changes go to the fragment's change sets.
     */
    private class ServiceViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView packageView;
        private final SwitchCompat enableSwitch;

        /**
         * The service currently bound; holders are recycled and rebound, so the switch listener
         * reads this field rather than a captured service.
         */
        private AppData.ServiceInfo service;

        private ServiceViewHolder(View view) {
            super(view);

            nameView = (TextView) view.findViewById(R.id.service_name);
            packageView = (TextView) view.findViewById(R.id.service_package);
            enableSwitch = (SwitchCompat) view.findViewById(R.id.enable_switch);
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    onEnabledChanged(checked);
                }
            });
        }

        private void bindService(AppData.ServiceInfo service) {
            // Assigned before setChecked below, so a listener callback fired by that call is
            // applied to the newly bound service, not the previous one.
            this.service = service;

            // Outside edit mode a disabled service gets the label from FlagLabels.disabledLabel;
            // in edit mode the plain name is shown because the switch carries the state.
            if (!editing && !service.enabled) {
                nameView.setText(FlagLabels.disabledLabel(activity, service.getSimpleName()));
            } else {
                nameView.setText(service.getSimpleName());
            }
            packageView.setText(service.getQualifier());
            if (editing) {
                enableSwitch.setVisibility(View.VISIBLE);
                enableSwitch.setChecked(service.enabled);
            } else {
                enableSwitch.setVisibility(View.GONE);
            }
        }

        /**
         * Keeps each service name in at most one of the two sets, and in neither when the switch
         * matches the original state. Example: an enabled service switched off goes into
         * disabledChanges; switched back on, it is removed from both, so no change is sent for it.
         */
        private void onEnabledChanged(boolean checked) {
            //Check against original state.
            if (service.enabled == checked) {
                enabledChanges.remove(service.name);
                disabledChanges.remove(service.name);
            } else {
                if (checked) {
                    enabledChanges.add(service.name);
                    disabledChanges.remove(service.name);
                } else {
                    disabledChanges.add(service.name);
                    enabledChanges.remove(service.name);
                }
            }
        }
    }

    public static AppServicesFragment newInstance() {
        return new AppServicesFragment();
    }

    private Activity activity;
    private Resources resources;

    private final Set<String> enabledChanges = new HashSet<>();
    private final Set<String> disabledChanges = new HashSet<>();

    private boolean editing;
    private AppData services;

    private FrameLayout container;

    private FloatingActionButton fab;
    private ServiceAdapter adapter;

    /**
     * Reached only from the fab, which exists only when the list and adapter were built; rebinding
     * every row makes the switches appear.
     */
    private void startEditing() {
        editing = true;
        adapter.notifyDataSetChanged();
        fab.setImageResource(R.drawable.ic_fab_apply);
    }

    /**
     * With both sets empty nothing is sent: edit mode ends and a short snackbar reports that there
     * were no changes. Otherwise the package name and both sets go to showServiceEditDialog, where
     * cancel and error return to view mode with the sets cleared, onStart does nothing and success
     * relaunches.
     */
    private void applyChanges() {
        if (enabledChanges.size() == 0 && disabledChanges.size() == 0) {
            //Exit edit mode.
            cancelEditing();
            Snackbar snackbar = Snackbar.make(container, R.string.app_services_edit_message_no_service_changes, Snackbar.LENGTH_SHORT);
            snackbar.show();
            return;
        }

        PackageDialogs.showServiceEditDialog(activity, host.getAppPackageName(), enabledChanges, disabledChanges, new PackageDialogs.Callback() {
            @Override
            public void onCancel2() {
                cancelEditing();
            }

            @Override
            public void onError(Exception e) {
                cancelEditing();

                Snackbar snackbar = Snackbar.make(container, R.string.app_services_edit_message_changes_failed, Snackbar.LENGTH_SHORT);
                snackbar.show();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                finishWithResult();
            }
        });
    }

    /**
     * The activity is finished and then reopened through AppLauncher with the same package,
     * requested version, user-app flag and target info, and with the SERVICES event type.
     */
    private void finishWithResult() {
        activity.finish();
        AppLauncher.startAppActivity(activity, host.getAppPackageName(), host.getRequestedVersion(), host.isUserApp(),
                AppConstants.EventType.SERVICES, host.getTargetInfo(), 4);
    }

    /**
     * Discards pending toggles and restores the edit icon; notifyDataSetChanged rebinds every row,
     * so the switches hide and disabled labels return.
     */
    private void cancelEditing() {
        disabledChanges.clear();
        enabledChanges.clear();

        editing = false;
        fab.setImageResource(R.drawable.ic_fab_edit);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(activity);
        services = host.getAppEntry();

        // ap gates the edit button below, which is added only when root is enabled and no archive
        // path is set.
        AppPreferences ap = AppPreferences.from(activity);
        // An app with no services gets a centered notice instead of the list, so adapter and fab
        // stay null on that path.
        if (services.services.length == 0) {
            TextView noticeView = new TextView(activity);
            noticeView.setText(R.string.app_services_notice_none);
            FrameLayout.LayoutParams layoutParams = LayoutHelper.createFrameLayoutParams(false, false);
            layoutParams.gravity = Gravity.CENTER;
            noticeView.setLayoutParams(layoutParams);

            container.addView(noticeView);
        } else {

            //noinspection ResourceType
            RecyclerView recyclerView = new RecyclerView(activity, null, R.attr.verticalRecyclerViewStyle);
            recyclerView.addItemDecoration(new MarginDecoration(resources.getDimensionPixelSize(R.dimen.card_element_margin)));
            int horizontalRVPadding = resources.getDimensionPixelSize(R.dimen.card_activity_horizontal_margin);
            // The bottom padding uses the fab list margin so the last card can scroll clear of the
            // button, and setClipToPadding(false) lets cards draw inside the padding while
            // scrolling.
            recyclerView.setPadding(
                    horizontalRVPadding,
                    resources.getDimensionPixelSize(R.dimen.card_activity_vertical_margin),
                    horizontalRVPadding,
                    resources.getDimensionPixelSize(R.dimen.card_list_bottom_margin_fab));
            recyclerView.setClipToPadding(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            adapter = new ServiceAdapter();
            recyclerView.setAdapter(adapter);
            container.addView(recyclerView);

            if (ap.isRootEnabled() && host.getArchivePath() == null) {
                fab = new FloatingActionButton(activity);
                fab.setImageResource(R.drawable.ic_fab_edit);
                FrameLayout.LayoutParams layoutParams = LayoutHelper.createFrameLayoutParams(false, false);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.END;

                int horizontalFABPadding = resources.getDimensionPixelSize(R.dimen.fab_horizontal_margin);
                int verticalFABPadding = resources.getDimensionPixelSize(R.dimen.fab_vertical_margin);
                layoutParams.setMargins(horizontalFABPadding, verticalFABPadding, horizontalFABPadding, verticalFABPadding);
                fab.setLayoutParams(layoutParams);
                // One button serves both modes: the first press enters edit mode, and the next
                // applies or discards the collected changes.
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editing) {
                            applyChanges();
                        } else {
                            startEditing();
                        }
                    }
                });

                container.addView(fab);
            }
        }

        return container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        this.resources = getResources();
    }
}
