package nextapp.sp.ui.ad;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import nextapp.sp.ads.AdService;

/**
 * Ad cards for the content screens. Where no ad is served, no card is made and callers go on
 * without one.
 */
public class AdManager {

    public static void initConsent(Activity activity) {
        AdService.requestConsent(activity);
    }

    /**
     * A card holding a served ad, or null when none is served.
     */
    public static BaseAdCard createAdCard(Activity activity) {
        View ad = AdService.loadAd(activity);
        if (ad == null) {
            return null;
        }
        BaseAdCard card = new BaseAdCard(activity);
        card.addView(ad);
        return card;
    }

    public static void addCard(Activity activity, LinearLayout layout) {
        BaseAdCard card = createAdCard(activity);
        if (card != null) {
            layout.addView(card);
        }
    }
}
