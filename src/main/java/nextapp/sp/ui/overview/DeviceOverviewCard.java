/*
 * Fills a card once, at construction, with a device name built from Build.MANUFACTURER and
 * Build.MODEL, and with an OS line formatted from the release string and the integer SDK level.
 * The manufacturer's first letter is capitalised. The manufacturer is left out when the model
 * already begins with it, so the name is not doubled.
 */
package nextapp.sp.ui.overview;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import nextapp.sp.R;

public class DeviceOverviewCard extends CardView {

    public DeviceOverviewCard(Context context) {
        this(context, null);
    }

    public DeviceOverviewCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.cardStyle);
        Resources res = getResources();

        View.inflate(getContext(), R.layout.layout_device_overview_card, this);

        StringBuilder builder = new StringBuilder();

        String manufacturer = Build.MANUFACTURER;

        if (manufacturer != null) {
            // Example: a manufacturer of "abc" becomes "Abc"; an empty or already capitalised
            // value is left unchanged.
            if (manufacturer.length() > 0 && Character.isLowerCase(manufacturer.charAt(0))) {
                manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
            }

            if (Build.MODEL != null) {
                // The prefix check trims and lower-cases both strings. For example, manufacturer
                // "Abc" with model "ABC 10" gives just "ABC 10", while model "X1" gives "Abc X1".
                if (!Build.MODEL.trim().toLowerCase().startsWith(manufacturer.trim().toLowerCase())) {
                    builder.append(manufacturer);
                }
            } else {
                builder.append(manufacturer);
            }
        }

        // The separator is added only when the manufacturer was appended, so a skipped or null
        // manufacturer leaves the model on its own.
        if (builder.length() > 0) {
            builder.append(' ');
        }

        if (Build.MODEL != null) {
            builder.append(Build.MODEL);
        }

        ((TextView) findViewById(R.id.overview_device_model)).setText(builder);

        ((TextView) findViewById(R.id.overview_device_os)).setText(res.getString(R.string.overview_device_os_format,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
    }
}
