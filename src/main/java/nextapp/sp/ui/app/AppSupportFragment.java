package nextapp.sp.ui.app;

import android.content.Context;

public class AppSupportFragment extends android.support.v4.app.Fragment {
    protected HostActivity host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the context implements HostActivity. Null after onDetach().
        host = (HostActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
