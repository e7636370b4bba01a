/*
 * Draws a pie or ring chart where each value gets a slice sized by its share of the sum, using
 * colors cycled from an array, with an optional drop shadow beneath and optional centered text on
 * top. Style attributes set the size, thickness and inside text color at construction, and the
 * setters store state, most of them also invalidating. onDraw recomputes the total before drawing
 * any slice, and getSweepBefore relies on that total, so it is only valid after that step.
 * onMeasure always produces a square.
 */
package nextapp.sp.ui.meter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import nextapp.sp.AppStyles;
import nextapp.sp.R;
import nextapp.sp.ui.util.DensityUtil;

/**
 * Displays a pie graphic showing the proportions of a set of values.
 */
public class PieMeter extends View {

  /**
   * Used until values are set and whenever null is passed: a single value, which draws one full
   * slice.
   */
  private static final float[] defaultValues = { 100f };

  /**
   * Fallback palette used when colors are null or empty.
   */
  private static final int[] defaultColors = { 0xff3f3f3f };

  public PieMeter(Context context) {
    this(context, null, R.attr.pieMeterStyle);
  }

  public PieMeter(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.pieMeterStyle);
  }

  public PieMeter(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
    
    shadowSize = DensityUtil.dipToPixelsRounded(context, 10);
    // The software layer lets the shadow layer that onDraw sets on the shape paint render.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    
    insideTextPaint = new TextPaint();
    insideTextPaint.setAntiAlias(true);
    insideTextPaint.setTextSize(insideTextSize);
    
    applyStyle(context, attrs, defaultStyle);
  }

  /**
   * Start offset of a slice, found by summing the earlier sweeps with the same 359-degree cap used
   * in onDraw. For values {30, 10}, index 1 starts 270 degrees after startAngle.
   */
  private float getSweepBefore(int index) {
    float sweep = 0f;
    for (int i = 0; i < index; ++i) {
      sweep += Math.min(359.0f, 360 * values[i] / total);
    }
    return sweep;
  }
    
  private void applyStyle(Context context, AttributeSet attrs, int defaultStyle) {
    // Apply any explicit styles
    TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.Styleable.PieMeter, defaultStyle, R.style.PieMeter);
    try {
      // Attribute 0 is the size (0 means no limit), attribute 2 is the thickness (-1 means derive
      // it from insideRadiusPercent), and attribute 1 is the inside text color, defaulting to
      // black.
      setSize(a.getDimensionPixelSize(0, 0));
      setThickness(a.getDimensionPixelSize(2, -1));
      int insideTextColor = a.getColor(1, Color.BLACK);
      insideTextPaint.setColor(insideTextColor);
    } finally {
      a.recycle();
    }
    
  }

  public float getStartAngle() {
    return startAngle;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    int[] colors;
    if (this.colors == null || this.colors.length <= 0) {
      colors = PieMeter.defaultColors;
    } else {
      colors = this.colors;
    }

    int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
    final int shadowSize;
    if (shadowEnabled) {
      // When the shadow is on, its size is three times the base size, capped at a fifth of the
      // side, and a third of it offsets the drawing. Example: a side of 300 and a base of 20 give
      // 60, an offset of 20, a width of 240 and a renderSize of 220.
      shadowSize = Math.min(this.shadowSize * 3, width / 5);
    } else {
      shadowSize = 0;
    }

    final int renderOffset = shadowSize / 3;
    width = width - shadowSize;
    int renderSize = width - renderOffset;
    final int insideThickness;
    // A thickness of -1 derives the ring thickness from renderSize: 220 at 50 percent gives 55.
    // innerRadius and outerRadius are the left/top and right/bottom edges of the inner oval's
    // bounding square.
    if (thickness == -1) {
      insideThickness = renderSize * insideRadiusPercent / 200;
    } else {
      insideThickness = thickness;
    }
    final int innerRadius = renderOffset + insideThickness;
    final int outerRadius = width - insideThickness;

    if (shadowEnabled) {
      if (insideRadiusPercent == 0) {
        drawable.setShape(ovalShape);
      } else {
        path.reset();
        bounds.set(innerRadius, innerRadius, outerRadius, outerRadius);
        // The ring path runs forward along the inner oval and back along the outer oval, and
        // closing it forms the band.
        path.arcTo(bounds, 0, 359f);

        bounds.set(renderOffset, renderOffset, width, width);

        path.arcTo(bounds, 359f, -359f);
        path.close();

        PathShape shape = new PathShape(path, renderSize, renderSize);
        drawable.setShape(shape);
      }

      drawable.setBounds(0, 0, width, width);
      // The shape is painted with color 0, so only the shadow layer shows beneath the chart.
      drawable.getPaint().setColor(0);
      drawable.getPaint().setShadowLayer(shadowSize / 4, shadowSize / 4, shadowSize / 4, shadowColor);
      drawable.draw(canvas);
    }

    // The total is rebuilt on every draw from the current values.
    total = 0f;
    for (float value : values) {
      total += value;
    }

    // Slices are drawn from last to first, and zero values are skipped. Each sweep is capped at
    // 359 degrees, so a value holding the whole total still draws as a nearly full sweep.
    for (int i = values.length - 1; i >= 0; --i) {
      if (values[i] != 0f) {

        float sweepBefore = getSweepBefore(i);
        float sweep = Math.min(359.0f, 360 * values[i] / total);

        if (insideRadiusPercent == 0) {
          // With insideRadiusPercent at 0, each slice is a solid wedge; otherwise it is a band
          // segment between the two ovals.
          ArcShape shape = new ArcShape((startAngle + sweepBefore) % 360f, sweep);
          drawable.setShape(shape);
        } else {
          path.reset();
          bounds.set(innerRadius, innerRadius, outerRadius, outerRadius);
          path.arcTo(bounds, (startAngle + sweepBefore) % 360f, sweep);
          bounds.set(renderOffset, renderOffset, width, width);
          path.arcTo(bounds, (sweepBefore + startAngle + sweep) % 360f, -sweep);
          path.close();
          PathShape shape = new PathShape(path, renderSize, renderSize);
          drawable.setShape(shape);
        }
        drawable.setBounds(renderOffset, renderOffset, width, width);
        drawable.getPaint().setColor(colors[i % colors.length]);
        drawable.draw(canvas);
      }
    }

    if (insideText != null) {
      // insideTextSize is converted per draw through DensityUtil after truncation to int. The text
      // is centered horizontally on the render square, and its baseline is lowered by half the
      // text size.
      float scaledInsideTextSize = DensityUtil.dipToPixelsRounded(getContext(), (int) insideTextSize);
      insideTextPaint.setTextSize(scaledInsideTextSize);
      float stringWidth = insideTextPaint.measureText(insideText, 0, insideText.length());
      
      float insideTextStartX = (width - renderOffset) / 2 + renderOffset - stringWidth / 2;
      float insideTextStartY = (width - renderOffset) / 2 + renderOffset + scaledInsideTextSize / 2;
      canvas.drawText(insideText, 0, insideText.length(), insideTextStartX, insideTextStartY, insideTextPaint);
    }
    
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // The result is square. Example: size 0, an exact width of 400 and an at-most height of 300
    // give 400, then 300, then min(16384, 300) = 300.
    int minSize = MeasureSpec.getSize(widthMeasureSpec);
    int minHeight = MeasureSpec.getSize(heightMeasureSpec);

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int desiredSize = size > 0 ? size : 16384;
    int desiredWidth = 16384;
    switch (widthMode) {
    case MeasureSpec.AT_MOST:
    case MeasureSpec.EXACTLY:
      desiredWidth = Math.min(16384, minSize);
    }

    int desiredHeight = desiredWidth;
    switch (heightMode) {
    case MeasureSpec.AT_MOST:
    case MeasureSpec.EXACTLY:
      desiredHeight = Math.min(desiredWidth, minHeight);
    }

    int dimension = Math.min(desiredSize, desiredHeight);
    setMeasuredDimension(dimension, dimension);

  }

  public void setColors(int[] colors) {
    this.colors = colors;
    invalidate();
  }

  public void setInsideRadiusPercent(int insideRadiusPercent) {
    this.insideRadiusPercent = insideRadiusPercent;
    invalidate();
  }
  
  /**
   * No invalidate is called here, so the new text appears on the next draw.
   */
  public void setInsideText(CharSequence insideText) {
    this.insideText = insideText;
  }

  public void setInsideTextColor(int color) {
    insideTextPaint.setColor(color);
  }
  
  /**
   * Read in onDraw as a density-independent size.
   */
  public void setInsideTextSize(float value) {
    this.insideTextSize = value;
  }

  public void setInsideTextTypeface(Typeface typeface) {
    insideTextPaint.setTypeface(typeface);
  }
  
  public void setShadowColor(int shadowColor) {
    this.shadowColor = shadowColor;
    invalidate();
  }

  public void setShadowEnabled(boolean shadowEnabled) {
    this.shadowEnabled = shadowEnabled;
    invalidate();
  }

  public void setSize(int size) {
    this.size = size;
    invalidate();
  }

  public void setStartAngle(float startAngle) {
    this.startAngle = startAngle;
    invalidate();
  }

  /**
   * Sets the thickness of the piemeter, in pixels.
   * 
   * @param thickness The thickness.
   */
  public void setThickness(int thickness) {
    this.thickness = thickness;
    invalidate();
  }

  public void setValues(float[] values) {
    // Null falls back to the default single value. The array is stored, and a redraw is requested
    // only when the length or any element differs from the current values.
    if (values == null) {
      values = defaultValues;
    }
    if (this.values.length != values.length) {
      this.values = values;
      invalidate();
    } else {
      boolean changed = false;
      for (int gid = 0; gid < values.length; ++gid) {
        if (values[gid] != this.values[gid]) {
          changed = true;
          break;
        }
      }
      if (changed) {
        this.values = values;
        invalidate();
      }
    }
  }

  private float total = 0;
  private int thickness = -1;
  private float startAngle = 0f;
  private float[] values = PieMeter.defaultValues;
  private boolean shadowEnabled = false;
  private int shadowColor = 0x5f000000;
  private int size;

  private int insideRadiusPercent = 50;
  
  private final Path path = new Path();
  private final RectF bounds = new RectF();
  private final ShapeDrawable drawable = new ShapeDrawable();
  private final OvalShape ovalShape = new OvalShape();
  private int[] colors;
  private final int shadowSize;
  
  private CharSequence insideText;
  private float insideTextSize = 15;
  private final TextPaint insideTextPaint;
}
