package nextapp.sp.ui.meter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import nextapp.sp.AppStyles;
import nextapp.sp.R;
import nextapp.sp.ui.util.DensityUtil;

/**
 * Displays a legend with color keys, names and percentage values.
 */
public class Legend extends View {
  
  /**
   * The dimensions below are fractions of a 10dip unit: margins are 5dip, the block is 25dip, and
   * padding and row spacing are 2dip.
   */
  public Legend(Context context) {
    this(context, null, R.attr.legendStyle);
  }

  public Legend(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.legendStyle);
  }

  public Legend(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);

    unitSize = DensityUtil.dipToPixelsRounded(context, 10);
    columnSpacing = margin = DensityUtil.dipToPixelsRounded(context, 5);
    blockWidth = DensityUtil.dipToPixelsRounded(getContext(), 25);
    verticalPadding = unitSize / 5;
    horizontalPadding = unitSize / 5;
    rowSpacing = unitSize / 5;
    
    // Lets draw() run for this view.
    setWillNotDraw(false);

    // Called before textPaint exists; setTextSize only scales and stores the size.
    setTextSize(11);

    textPaint = new TextPaint();
    textPaint.setAntiAlias(true);

    TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.Styleable.Legend, defaultStyle, R.style.Legend);
    try {
      // Index 0 of the Legend styleable is the text color, defaulting to black.
      textColor = a.getColor(0, Color.BLACK);
    } finally {
      a.recycle();
    }
    
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    // Nothing is drawn until both colors and names are set. Items run to the shorter of names and
    // values, and colors repeat by index modulo their length.
    if (colors == null || names == null) {
      return;
    }

    final int itemCount;
    if (values == null) {
      itemCount = names.length;
    } else {
      itemCount = Math.min(values.length, names.length);
    }
    
    // Percentages are shares of the sum of the drawn items only; values beyond the names are left
    // out.
    float total = 0;
    if (values != null) {
      for (int valueId = 0; valueId < itemCount; ++valueId) {
        total += values[valueId];
      }
    }

    textPaint.setTextSize(textSize);
    // "Py" covers both ascender and descender, so the row fits any line of text.
    textPaint.getTextBounds("Py", 0, 2, textBounds);
    int rowSpan = textBounds.height() + verticalPadding * 2;
    Paint.FontMetrics metrics = textPaint.getFontMetrics();

    for (int valueId = 0; valueId < itemCount; ++valueId) {
      int column = valueId % columnCount;
      int row = valueId / columnCount;
      // Each column spans its block, margin, spacing and widest name. x adds the name widths of
      // all earlier columns as measured in onMeasure.
      int x = column * (percentWidth + margin + columnSpacing);
      for (int i = 0; i < column; ++i) {
        x += columnWidths[i];
      }
      int y = row * (rowSpan + rowSpacing);

      textBounds.set(x, y, x + percentWidth, y + rowSpan);
      blockPaint.setColor(colors[valueId % colors.length]);
      canvas.drawRect(textBounds, blockPaint);

      textPaint.setTypeface(Typeface.DEFAULT);
      textPaint.setFakeBoldText(false);
      textPaint.setColor(textColor);
      canvas.drawText(names[valueId], x + margin + percentWidth, y - metrics.ascent + verticalPadding, textPaint);

      if (values != null && valueId < values.length) {
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setFakeBoldText(true);
        final int percent;
        // Rounding can hide a nonzero or incomplete share. For example, 0.4 of 100 shows "<1%"
        // rather than "0%", and 99.6 of 100 shows ">99%" rather than "100%".
        percent = Math.round(values[valueId] * 100 / total);
        String percentString;
        if (percent == 0 && values[valueId] > 0) {
          percentString = "<1%";
        } else if (percent == 100 && values[valueId] != total) {
          percentString = ">99%";
        } else {
          percentString = Integer.toString(percent) + '%';
        }
        int percentTextWidth = (int) textPaint.measureText(percentString);
        // Right-aligns the percentage inside the block, leaving horizontal padding.
        int blockX = percentWidth - horizontalPadding - percentTextWidth;

        int blockY;
        blockY = 0 + (int) -metrics.ascent + verticalPadding;

        // Without an explicit block text color, four half-transparent black copies offset around
        // the white text give it an outline. For example, unitSize 20 gives delta 2.
        if (blockTextColor == null) {
          // Outline offset, computed in whole pixels.
          float delta = unitSize / 10;
          textPaint.setColor(0x7f000000);
          canvas.drawText(percentString, x + blockX - delta / 2f, blockY + y + delta, textPaint);
          canvas.drawText(percentString, x + blockX - delta / 2f, blockY + y - delta / 2, textPaint);
          canvas.drawText(percentString, x + blockX + delta, blockY + y + delta, textPaint);
          canvas.drawText(percentString, x + blockX + delta, blockY + y - delta / 2f, textPaint);
          textPaint.setColor(Color.WHITE);
          canvas.drawText(percentString, x + blockX, blockY + y, textPaint);
        } else {
          textPaint.setColor(blockTextColor);
          canvas.drawText(percentString, x + blockX, blockY + y, textPaint);
        }
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = 0;
    int height = 0;

    int measurementMode = MeasureSpec.getMode(widthMeasureSpec);

    // The block is wide enough for "100%" plus padding on both sides, and never narrower than
    // blockWidth.
    percentWidth = (int) Math.max(Math.ceil(textPaint.measureText("100%")) + horizontalPadding * 2, blockWidth);

    final int itemCount;
    // An explicit item count wins. With no names, space is reserved for 4 rows.
    if (this.itemCount > 0) {
      itemCount = this.itemCount;
    } else if (names == null) {
      itemCount = 4;
    } else if (values == null) {
      itemCount = names.length;
    } else {
      itemCount = Math.min(values.length, names.length);
    }

    // Rows is the item count divided by the column count, rounded up. For example, 5 items in 2
    // columns give 3 rows.
    int rows = itemCount / columnCount;
    if (itemCount % columnCount != 0) {
      ++rows;
    }

    // Every row takes text height plus padding and spacing, and the spacing after the last row is
    // removed.
    height = rows * (textBounds.height() + verticalPadding * 2 + rowSpacing) - rowSpacing;

    switch (measurementMode) {
    case MeasureSpec.EXACTLY:
      width = MeasureSpec.getSize(widthMeasureSpec);
      break;
    default:
      textPaint.setTextSize(textSize);
      textPaint.setTypeface(Typeface.DEFAULT);
      textPaint.setFakeBoldText(true);
      textPaint.getTextBounds("Py", 0, 2, textBounds);

      textPaint.setTypeface(Typeface.DEFAULT);
      textPaint.setFakeBoldText(false);
      columnWidths = new int[columnCount];
      for (int i = 0; i < itemCount; ++i) {
        int column = i % columnCount;
        String text;
        // measureText, when set, sizes every item alike. Items past the end of names are measured
        // with sample text.
        if (measureText == null) {
          if (names == null || i >= names.length) {
            text = "Sample Item Text";
          } else {
            text = names[i];
          }
        } else {
          text = measureText;
        }
        int measuredTextWidth = (int) Math.ceil(textPaint.measureText(text));

        if (measuredTextWidth > columnWidths[column]) {
          columnWidths[column] = measuredTextWidth;
        }
      }
      for (int i = 0; i < columnWidths.length; ++i) {
        int columnSize = columnWidths[i] + (percentWidth + margin + columnSpacing) * columnCount - columnSpacing;
        width += columnSize;
      }
      break;
    }

    setMeasuredDimension(width, height);
  }

  /**
   * Sets the color of the percentage text drawn over the color blocks.
   * 
   * @param blockTextColor The color to use.
   */
  public void setBlockTextColor(int blockTextColor) {
    this.blockTextColor = blockTextColor;
  }

  /**
   * Sets the width of the color block.
   * 
   * @param blockWidth The width of the color block, in pixels.
   */
  public void setBlockWidth(int blockWidth) {
    this.blockWidth = blockWidth;
  }

  /**
   * Sets colors to display with names when rendering legend values.
   * 
   * @param colors The colors to use.
   */
  public void setColors(int[] colors) {
    this.colors = colors;
    invalidate();
  }

  /**
   * Sets the number of columns. Defaults to 1.
   * 
   * @param columnCount The number of columns.
   */
  public void setColumnCount(int columnCount) {
    // At least one column, since columnCount is used as a divisor and modulus.
    this.columnCount = Math.max(1, columnCount);
  }

  /**
   *
   * @param columnSpacing The width of the inter-column spacing to use.
   */
  public void setColumnSpacing(int columnSpacing) {
    this.columnSpacing = columnSpacing;
  }
  
  /**
   * Sets the number of items to support when measuring.
   * 
   * @param itemCount The number of items to support.
   */
  public void setItemCount(int itemCount) {
    this.itemCount = itemCount;
    invalidate();
  }
  
  /**
   * Sets the margin between a color block and its name.
   * 
   * @param margin The margin, in pixels.
   */
  public void setMargin(int margin) {
    this.margin = margin;
  }
  
  /**
   * Sets text that should be used in calculations to determine the size of 
   * the rendered text.  Setting this value requests a new layout.
   */
  public void setMeasureText(String measureText) {
    this.measureText = measureText;
    requestLayout();
  }

  /**
   * Sets names of values. These will be displayed to the right of the color block for each value.
   * 
   * @param names The names to display.
   */
  public void setNames(String[] names) {
    this.names = names;
    invalidate();
  }

  /**
   * Sets color to use for rendered text.
   * 
   * @param textColor The color.
   */
  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }

  /**
   * Sets text size.
   * 
   * @param textSize The size of the text, in device independent pixels.
   */
  public void setTextSize(float textSize) {
    // The size is given in dip and scaled through the 10dip unit. For example, 11 at unitSize 20px
    // gives 22px.
    this.textSize = (float) (unitSize * textSize / 10);
  }

  /**
   * Sets values to display with names when rendering legend values.
   * 
   * @param values The values to use.
   */
  public void setValues(float[] values) {
    this.values = values;
    invalidate();
  }

  private int columnCount = 1;
  private int columnSpacing;
  private int[] columnWidths;
  private int[] colors;
  private int margin;
  private String measureText;
  private String[] names;
  private float[] values;
  private final int unitSize;
  private int itemCount = 0;
  private int horizontalPadding;

  private int percentWidth;

  private float textSize = 14f;

  private int textColor = 0;

  private Integer blockTextColor = null;

  private int verticalPadding;
  private int rowSpacing;
  private Rect textBounds = new Rect();
  private Paint blockPaint = new Paint();
  private int blockWidth;
  private final TextPaint textPaint;
}
