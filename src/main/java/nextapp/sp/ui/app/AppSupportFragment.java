package nextapp.sp.ui.app;

import android.content.Context;

public class AppSupportFragment extends android.support.v4.app.f {
    protected HostActivity host;

    @Override
    public void a(Context context) {
        super.a(context);
        // Throws ClassCastException unless the context implements HostActivity. Null after y().
        host = (HostActivity) context;
    }

    @Override
    public void y() {
        super.y();
        host = null;
    }
}
