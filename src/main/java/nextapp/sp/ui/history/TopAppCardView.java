/*
 * Card showing one app's icon, its name on a colored strip, and a single usage figure. Each of the
 * four usage setters replaces the usage text with a small icon followed by a formatted value, so
 * only the last one called stays visible; a negative value clears the text instead. reset blanks
 * the icon and texts and returns the name strip to dark gray.
 */
package nextapp.sp.ui.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import nextapp.sp.R;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.util.FormatUtils;

public class TopAppCardView extends CardView {

	private final ImageView iconView;
	private final TextView nameView;
	private final TextView usageView;

	public TopAppCardView(final Context context) {
		this(context, null);
	}

	public TopAppCardView(final Context context, final AttributeSet attrs) {
		super(context, attrs, R.attr.cardStyle);
		// The layout is inflated into this card first, so the lookups below find its views.
		inflate(context, R.layout.layout_top_app, this);

		iconView = (ImageView) findViewById(R.id.app_icon);
		nameView = (TextView) findViewById(R.id.app_name);
		usageView = (TextView) findViewById(R.id.app_usage);
	}

	public void reset() {
		iconView.setImageDrawable(null);
		nameView.setBackgroundColor(Color.DKGRAY);
		nameView.setText("");
		usageView.setText("");
	}

	public void setColor(final int color) {
		nameView.setBackgroundColor(color);
	}

	public void setForegroundTime(long time) {
		// A negative time means no value, shown as empty text.
		if (time < 0) {
			this.usageView.setText("");
			return;
		}

		SpannableStringBuilder us = new SpannableStringBuilder();
		Drawable timeIcon = this.getResources().getDrawable(R.drawable.ic_time_small);
		// Without bounds the drawable has zero size and the span would draw nothing.
		timeIcon.setBounds(0, 0, timeIcon.getIntrinsicWidth(), timeIcon.getIntrinsicHeight());
		ImageSpan timeIconSpan = new ImageSpan(timeIcon, ImageSpan.ALIGN_BASELINE);
		// A one-character placeholder that the image span covers, putting the icon before the
		// value.
		us.append('*');
		us.setSpan(timeIconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Milliseconds to whole seconds, truncating: 90500 gives 90.
		int s = (int) (time / 1000l);
		us.append(FormatUtils.formatDuration(s));
		this.usageView.setText(us);
	}

	public void setIcon(final Drawable icon) {
		this.iconView.setImageDrawable(icon);
	}

	public void setName(final CharSequence name) {
		this.nameView.setText(name);
	}

	public void setPowerUse(final int value) {
		if (value < 0) {
			this.usageView.setText("");
			return;
		}

		SpannableStringBuilder us = new SpannableStringBuilder();
		Drawable powerIcon = this.getResources().getDrawable(R.drawable.ic_battery_small);
		powerIcon.setBounds(0, 0, powerIcon.getIntrinsicWidth(), powerIcon.getIntrinsicHeight());
		ImageSpan powerIconSpan = new ImageSpan(powerIcon, ImageSpan.ALIGN_BASELINE);
		us.append('*');
		us.setSpan(powerIconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Integer division truncates, so 2500 shows as 2 before the unit.
		us.append(String.valueOf(value / 1000));
		int unitStart = us.length();
		us.append(getResources().getString(R.string.units_mah));
		RelativeSizeSpan rs = new RelativeSizeSpan(.7f);
		// The unit text is drawn at 70% of the number's size.
		us.setSpan(rs, unitStart, us.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.usageView.setText(us);
	}

	public void setUsage(final float value) {
		if (value < 0) {
			this.usageView.setText("");
			return;
		}

		SpannableStringBuilder us = new SpannableStringBuilder();
		Drawable cpuIcon = getResources().getDrawable(R.drawable.ic_cpu_small);
		cpuIcon.setBounds(0, 0, cpuIcon.getIntrinsicWidth(), cpuIcon.getIntrinsicHeight());
		ImageSpan cpuIconSpan = new ImageSpan(cpuIcon, ImageSpan.ALIGN_BASELINE);
		us.append('*');
		us.setSpan(cpuIconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The value is formatted as given with one decimal; no scaling is applied here.
		us.append(TextSpans.formatPercentOneDecimal(value));
		this.usageView.setText(us);
	}

	public void setWakeTime(long time) {
		if (time < 0) {
			this.usageView.setText("");
			return;
		}

		SpannableStringBuilder us = new SpannableStringBuilder();
		Drawable wakeIcon = this.getResources().getDrawable(R.drawable.ic_alarm_small);
		wakeIcon.setBounds(0, 0, wakeIcon.getIntrinsicWidth(), wakeIcon.getIntrinsicHeight());
		ImageSpan wakeIconSpan = new ImageSpan(wakeIcon, ImageSpan.ALIGN_BASELINE);
		us.append('*');
		us.setSpan(wakeIconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Same truncating millisecond-to-second conversion as the foreground time.
		int s = (int) (time / 1000l);
		us.append(FormatUtils.formatDuration(s));
		this.usageView.setText(us);
	}
}
