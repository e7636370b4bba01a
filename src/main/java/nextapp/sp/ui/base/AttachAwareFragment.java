package nextapp.sp.ui.base;

import android.content.Context;
import android.support.v4.app.f;

public class AttachAwareFragment extends f {
    private boolean attached;

    @Override
    public void a(Context activity) {
        super.a(activity);
        // Set only after super.a(Context) returns; y() clears it before calling super.y().
        attached = true;
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    public void y() {
        attached = false;
        super.y();
    }
}
