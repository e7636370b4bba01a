/*
 * A pager page that shows either the permission group list or one group's PermissionsView inside a
 * single FrameLayout container. selectedPackage records which one is showing: null means the list.
 * Back presses and the PermissionsView close action both return from a group to the list. The
 * options menu toggles showSystemProcesses, which is passed to PermissionsView.load and reloads
 * the open group, if there is one.
 */
package nextapp.sp.ui.apps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import nextapp.sp.R;

public class PermissionsFragment extends AppsPagerFragment.ScrollPage {
    /**
     * Kept between switches, so returning to the list reuses the already loaded groups instead of
     * querying again.
     */
    private GroupListView groupListView;
    private FrameLayout container;

    /**
     * The group name now shown; null while the group list is showing.
     */
    private String selectedPackage = null;
    /**
     * Passed to PermissionsView.load as userMode and used for the menu item's checked state.
     */
    private boolean showSystemProcesses = false;

    public static PermissionsFragment newInstance() {
        PermissionsFragment fragment = new PermissionsFragment();

        return fragment;
    }

    private void showGroupList() {
        selectedPackage = null;

        // Created on first show and reused afterwards. A view can have only one parent, so if it
        // is still attached somewhere it is detached before it is added again.
        if (this.groupListView == null) {
            this.groupListView = new GroupListView(getContext());
            this.groupListView.setOnGroupSelectListener(new GroupListView.GroupSelectListener() {
                @Override
                public void onGroupSelected(String packageName) {
                    showPackage(packageName);
                }
            });
        } else if (this.groupListView.getParent() != null) {
            ((ViewGroup)this.groupListView.getParent()).removeView(this.groupListView);
        }

        this.container.removeAllViews();
        this.container.addView(this.groupListView);
    }

    private void toggleSystemProcesses() {
        this.showSystemProcesses = !this.showSystemProcesses;
        // Rebuilds the options menu so onCreateOptionsMenu shows the new checked state.
        getActivity().supportInvalidateOptionsMenu();
        // An open group is reloaded so the new flag takes effect; the group list does not use this
        // flag.
        if (this.selectedPackage != null) {
            showPackage(this.selectedPackage);
        }
    }

    private void showPackage(String packageName) {
        this.selectedPackage = packageName;
        // A new view on every call, so unapplied switch changes in the previous view are
        // discarded.
        PermissionsView permissionsView = new PermissionsView(getContext());
        permissionsView.setOnCloseListener(new PermissionsView.CloseListener() {
            @Override
            public void onClose() {
                showGroupList();
            }
        });
        this.container.removeAllViews();
        this.container.addView(permissionsView);
        // Starts the background query after the view is attached; the view shows a spinner until
        // the results arrive.
        permissionsView.load(packageName, this.showSystemProcesses);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The returned root; its single child is swapped between the list and a group view.
        this.container = new FrameLayout(getContext());

        showGroupList();

        return this.container;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.menu_apps_permissions, menu);
        MenuItem item = menu.findItem(R.id.action_show_system_processes_toggle);
        item.setChecked(this.showSystemProcesses);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case R.id.action_show_system_processes_toggle:
            toggleSystemProcesses();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onBackPressed() {
        // On the list, back goes to the base page handling; on a group, it returns to the list and
        // consumes the event.
        if (this.selectedPackage == null) return super.onBackPressed();

        showGroupList();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }
}
