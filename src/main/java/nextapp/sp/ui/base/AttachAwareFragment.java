package nextapp.sp.ui.base;

import android.content.Context;
import android.support.v4.app.Fragment;

public class AttachAwareFragment extends Fragment {
    private boolean attached;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Set only after super.onAttach(Context) returns; onDetach() clears it before calling super.onDetach().
        attached = true;
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    public void onDetach() {
        attached = false;
        super.onDetach();
    }
}
