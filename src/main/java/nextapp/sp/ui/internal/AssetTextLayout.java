/*
 * Fills a vertical LinearLayout with one TextView per non-blank line of a text asset, and styles
 * lines that start with '^' as subheadings. Views are only ever appended, so a second
 * loadAssetText call adds its lines below what the first one built.
 */
package nextapp.sp.ui.internal;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.ui.actions.LayoutHelper;
import nextapp.sp.ui.actions.TextSpans;

public class AssetTextLayout extends LinearLayout {
    /**
     * Create a new AssetTextLayout Layout.
     *
     * @param context The Context the view is running in
     */
    public AssetTextLayout(Context context) {
        this(context, null);
    }

    /**
     * Create a new AssetTextLayout Layout.
     *
     * @param context The Context the view is running in
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public AssetTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical, so that each added line stacks under the previous one.
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Opens the named file from the app's assets and reads it line by line. A read failure is
     * logged and stops the loop, but the views added so far stay in place, and the reader is
     * closed either way.
     */
    public void loadAssetText(String name) {
        Context context = getContext();
        Resources res = getResources();
        AssetManager assetManager = context.getAssets();

        // 8 dp converted to pixels, used for the side margins; top and bottom get half, with
        // integer division, so 21 px would give 10 px.
        int padding = LayoutHelper.dpToPixels(context, 8);

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(assetManager.open(name)));
            String s;
            while ((s = in.readLine()) != null) {
                // Whitespace-only lines are skipped, which also guarantees that charAt(0) below
                // has a character to read.
                if (s.trim().length() == 0) {
                    continue;
                }
                // Lines starting with '^' are rendered as subheadings.
                boolean subheading = s.charAt(0) == '^';

                if (subheading) {
                    // The marker is dropped before display, so "^Setup" shows as "Setup" in the
                    // subheading style.
                    s = s.substring(1);
                }
                TextView tv = new TextView(context);
                tv.setText(s);
                if (subheading) {
                    tv.setTextColor(res.getColor(R.color.subheadingText));
                    tv.setTypeface(TextSpans.sansSerifLightTypeface);
                    // TextView reads a bare float size as scaled pixels.
                    tv.setTextSize(20);
                }
                LayoutParams layoutParams = LayoutHelper.createLinearLayoutParams(false, false);
                layoutParams.rightMargin = padding;
                layoutParams.leftMargin = padding;
                layoutParams.bottomMargin = layoutParams.topMargin = padding / 2;
                tv.setLayoutParams(layoutParams);
                addView(tv);
            }
        } catch (IOException ex) {
            Log.w(AppConstants.LOG_TAG, "Error closing input stream.", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Log.w(AppConstants.LOG_TAG, "Error closing input stream.", ex);
                }
            }
        }
    }
}
