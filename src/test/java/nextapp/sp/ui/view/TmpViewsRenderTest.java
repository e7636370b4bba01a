package nextapp.sp.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import nextapp.sp.ui.chart.TimeRangeView;
import nextapp.sp.ui.view.process.OProcessorOverviewCard;
import nextapp.sp.ui.view.process.ProcessorOverviewCard;
import nextapp.sp.ui.view.process.TopAppMiniView;
import nextapp.sp.util.LongRange;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpViewsRenderTest {
    @Test
    public void render() throws Exception {
        Activity a = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        a.setTheme(nextapp.sp.R.style.AppTheme);
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.addView(new ProcessorOverviewCard(a));
        l.addView(new OProcessorOverviewCard(a));
        TimeRangeView t = new TimeRangeView(a);
        t.setRange(new LongRange(System.currentTimeMillis() - 7200000L, System.currentTimeMillis()), true);
        l.addView(t);
        l.addView(new SubActionBar(a));
        TimeLabel tl = new TimeLabel(a);
        tl.setTime(System.currentTimeMillis());
        l.addView(tl);
        l.addView(new TopAppMiniView(a));
        a.setContentView(l);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/views-render.png"));
        t.performClick();
    }
}
