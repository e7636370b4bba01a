package nextapp.sp.ui.app;

import android.content.Context;

import nextapp.sp.ui.base.LoadingFragment;

public abstract class AppBaseFragment extends LoadingFragment {
    private HostActivity host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the context implements HostActivity. The host is null
        // before this and after onDetach().
        host = (HostActivity) context;
    }

    protected HostActivity scheduleContentRefresh() {
        return host;
    }

    /**
     * Shows the progress view and loads and builds the content again.
     */
    protected void reload() {
        showProgress();
        startLoading();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
