package nextapp.sp.ui.app;

import android.content.Context;

import nextapp.sp.ui.base.LoadingFragment;

public abstract class AppBaseFragment extends LoadingFragment {
    private HostActivity host;

    @Override
    public void a(Context context) {
        super.a(context);
        // Throws ClassCastException unless the context implements HostActivity. The host is null
        // before this and after y().
        host = (HostActivity) context;
    }

    protected HostActivity scheduleContentRefresh() {
        return host;
    }

    @Override
    public void y() {
        super.y();
        host = null;
    }
}
