package nextapp.sp.ui.widget.usagehistory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import nextapp.sp.ui.actions.LayoutHelper;

/**
 * Labels under a plot of the last two hours, placed at the ticks of DefaultPlotStyle (a quarter,
 * half and three quarters across): 90, 60 and 30 minutes ago.
 */
public class TwoHourXAxisLabelView extends View {
    private static final String[] LABELS = { "-90m", "-60m", "-30m" };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TwoHourXAxisLabelView(Context context) {
        super(context);
        paint.setTextSize(LayoutHelper.spToPixels(context, 10));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff7f7f7f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                (int) Math.ceil(paint.getFontSpacing()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = -paint.ascent();
        for (int i = 0; i < LABELS.length; i++) {
            canvas.drawText(LABELS[i], getWidth() * 0.25f * (i + 1), y, paint);
        }
    }
}
