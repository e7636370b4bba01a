/*
 * Shows an app's storage use as cards: one card with the total, then pie meters with legends for
 * user data and for each other storage location. loadData builds a StorageUsage for the host's
 * package, passing the root preference, and sums the totals of every location. buildContent turns
 * those results into cards and updates the adapter once. The attached context must be a
 * HostActivity, which supplies the package name.
 */
package nextapp.sp.ui.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.sp.ApplicationException;
import nextapp.sp.AppConstants;
import nextapp.sp.AppPreferences;
import nextapp.sp.R;
import nextapp.sp.apps.StorageUsage;
import nextapp.sp.ui.actions.TextSpans;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.meter.PieMeterLegendTable;
import nextapp.sp.util.FormatUtils;

public class AppStorageFragment
extends LoadingFragment {

    public static AppStorageFragment newInstance() {
        return new AppStorageFragment();
    }

    /**
     * Color resource for each storage element's pie slice; read-only after class init, and an
     * element missing here gets color 0 in addMeterCard.
     */
    private static final Map<StorageUsage.StorageElement, Integer> storageColors;

    static {
        Map<StorageUsage.StorageElement, Integer> m = new HashMap<StorageUsage.StorageElement, Integer>();
        m.put(StorageUsage.StorageElement.APK, R.color.meter_app_storage_apk);
        m.put(StorageUsage.StorageElement.APK_INSTALL, R.color.meter_app_storage_apk_install);
        m.put(StorageUsage.StorageElement.PRIVATE_DATA, R.color.meter_app_storage_private_data);
        m.put(StorageUsage.StorageElement.OBB, R.color.meter_app_storage_obb);
        m.put(StorageUsage.StorageElement.PUBLIC_DATA, R.color.meter_app_storage_public_data);
        storageColors = Collections.unmodifiableMap(m);
    }

    private int horizontalMargin;
    private int verticalMargin;

    private HostActivity host;

    private StorageUsage storage;

    private long totalUsage;

    private final boolean active;

    public AppStorageFragment() {
        active = true;
    }

    /**
     * An empty map adds no card. Otherwise the renderer reads usageMap when it renders, so the
     * card shows the map's contents at that time.
     */
    private void addMeterCard(final String title, final Map<StorageUsage.StorageElement, Long> usageMap) {
        if (usageMap.size() == 0) {
            return;
        }

        getContentView().addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView contentView) {
                Context context = getContext();

                FrameLayout layout = new FrameLayout(context);
                layout.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                contentView.addView(layout);

                TextView titleView = new TextView(context);
                titleView.setTypeface(TextSpans.sansSerifLightTypeface);
                titleView.setTextColor(getResources().getColor(R.color.subheadingText));
                titleView.setAllCaps(true);
                titleView.setText(title);
                layout.addView(titleView);

                // Three parallel arrays filled in one pass over keySet, so index i refers to the
                // same element in sizes, colors and labels, and slice order follows the map's
                // iteration order.
                final long[] sizes = new long[usageMap.size()];
                int[] colors = new int[sizes.length];
                final String[] labels = new String[sizes.length];

                int index = 0;
                for (StorageUsage.StorageElement storageElement : usageMap.keySet()) {
                    sizes[index] = usageMap.get(storageElement);
                    Integer c = storageColors.get(storageElement);
                    // A missing entry leaves colors[index] at its default 0 and only logs a
                    // warning, so the slice is still drawn.
                    if (c == null) {
                        Log.w(AppConstants.LOG_TAG, "Internal error (colors).");
                    } else {
                        colors[index] = getResources().getColor(c);
                    }

                    labels[index] = getString(storageElement.labelResId);
                    ++index;
                }

                PieMeterLegendTable meterLegend = new PieMeterLegendTable(context);
                meterLegend.setPalette(colors);
                // The legend takes the formatted size from getName and the element's label from
                // getValueText, while getValue gives the raw size that sets each slice's share of
                // the pie.
                meterLegend.setData(new PieMeterLegendTable.PieDataSource() {
                    @Override
                    public int getCount() {
                        return sizes.length;
                    }

                    @Override
                    public CharSequence getName(int index) {
                        return FormatUtils.formatSizeUnits(sizes[index], true);
                    }

                    @Override
                    public CharSequence getValueText(int index) {
                        return labels[index];
                    }

                    @Override
                    public float getValue(int index) {
                        return sizes[index];
                    }
                });

                layout.addView(meterLegend);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attached context must implement HostActivity, or this cast throws.
        host = (HostActivity) context;
    }

    @Override
    public void buildContent() {
        // storage stays null on a first load whose StorageUsage constructor threw, and then no
        // cards are added at all.
        if (storage == null) {
            return;
        }

        getContentView().addCard(new CardListView.CardRenderer() {
            public void render(CardView contentView) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                inflater.inflate(R.layout.layout_app_storage_overall, contentView);
                TextView textView = (TextView) contentView.findViewById(R.id.usage);
                textView.setText(FormatUtils.formatSizeUnits(totalUsage, false));
            }
        });

        // User storage gets its own card from getDataUsage; the loop below then adds one card per
        // remaining location, leaving out DATA and DATA_USER.
        Map<StorageUsage.StorageElement, Long> usageMap = storage.getDataUsage();
        addMeterCard(getString(R.string.app_storage_user_storage_title), usageMap);

        for (StorageUsage.StorageLocation storageLocation : StorageUsage.StorageLocation.values()) {
            if (storageLocation != StorageUsage.StorageLocation.DATA && storageLocation != StorageUsage.StorageLocation.DATA_USER) {
                usageMap = storage.getUsageByLocation(storageLocation);
                addMeterCard(getString(storageLocation.labelResId), usageMap);
            }
        }

        // Called once, after every card has been added.
        getContentView().updateAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        horizontalMargin = res.getDimensionPixelSize(R.dimen.card_horizontal_margin);
        verticalMargin = res.getDimensionPixelSize(R.dimen.card_vertical_margin);
    }

    @Override
    public void loadData() {
        AppPreferences prefs = AppPreferences.from(getContext());
        String appKey = host.getAppPackageName();
        try {
            storage = new StorageUsage(getContext(), prefs.isRootEnabled(), appKey);
            // Reset before summing so a repeated load does not add onto a previous total.
            totalUsage = 0;
            for (StorageUsage.StorageLocation storageLocation : StorageUsage.StorageLocation.values()) {
                totalUsage += storage.getTotalUsage(storageLocation);
            }
        } catch (ApplicationException e) {
            Log.d(AppConstants.LOG_TAG, "fail", e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the host is not held after the fragment leaves it; loadData needs a
        // new onAttach before it can run again.
        host = null;
    }
}
