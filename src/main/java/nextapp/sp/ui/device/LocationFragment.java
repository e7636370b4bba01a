/*
 * Shows each location provider's readings as cards, with a spinner that switches between
 * last-known fixes and live updates. loadData fills providers and lastLocations from the
 * LocationManager made in onCreate, and buildContent turns them into cards. In live mode,
 * refreshCards keeps one LocationCard per provider in cards, and each ProviderUpdateListener posts
 * its fixes through handler3 to that card. Becoming visible asks for ACCESS_FINE_LOCATION and
 * registers a receiver for AppConstants.LOCATION_ACTION, which unregisters itself and calls
 * startLoading() once. loadData and buildContent both return early while the permission is
 * missing, and onResume and onPause start and stop the live listeners.
 */
package nextapp.sp.ui.device;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.PaddedInfoTable;
import nextapp.sp.util.FormatUtils;

public class LocationFragment extends LoadingFragment {
    /**
     * Selects live mode when true. It starts false and is changed only by the spinner, and
     * onResume reads it to decide whether to restart listeners.
     */
    private boolean liveUpdates;
	
	/**
	 * Keyed by provider name in the order getAllProviders returned them. A value is null when the
	 * provider has no last-known fix.
	 */
	private LinkedHashMap<String,Location> lastLocations;
	private LinkedHashSet<String> providers;
	private Resources resources;
	/**
	 * Holds the live-mode cards for non-passive providers and is replaced on each refreshCards
	 * call. It stays null until the first live build, and the posted update runnables check for
	 * that.
	 */
	private Map<String,LocationCard> cards;
	/**
	 * Maps each provider name to the listener registered for it, so stopLocationUpdates can remove
	 * every listener.
	 */
	private Map<String,LocationListener> listeners;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, here the one that
	 * ran onCreate.
	 */
	private Handler handler3;
	private LocationManager locationManager;
	/**
	 * Set by startLocationUpdates and cleared by stopLocationUpdates, so removeUpdates runs only
	 * after a matching start.
	 */
	private boolean listening = false;
	private boolean permissionPending;

	private boolean receiverRegistered = false;

	/**
	 * Acts as a one-shot trigger: it unregisters itself before reloading, so further broadcasts
	 * are ignored until requestLocationPermission registers it again.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateReceiver(context, false);
			startLoading();
		}
	};
	
	/**
	 * Registers or unregisters at most once per state change, because receiverRegistered is tested
	 * and set under the same lock. Repeated calls with the same flag do nothing.
	 */
	private void updateReceiver(Context c, boolean enabled) {
		synchronized(this) {
			if(enabled) {
				if(!receiverRegistered) {
					LocalBroadcastManager.getInstance(c).registerReceiver(receiver, new IntentFilter(AppConstants.LOCATION_ACTION));
					receiverRegistered = true;
				}
			} else {
				if(receiverRegistered) {
					LocalBroadcastManager.getInstance(c).unregisterReceiver(receiver);
					receiverRegistered = false;
				}
			}
		}
	}
	
	/**
	 * Returns a new fragment with no arguments; nothing is scheduled here.
	 */
	public static LocationFragment scheduleContentRefresh() {
		LocationFragment fragment = new LocationFragment();
		return fragment;
	}
	
	/**
	 * With no result from getActivity(), the request is deferred by setting permissionPending, and
	 * buildContent retries it. The receiver is registered before asking, so the broadcast that
	 * follows triggers a reload.
	 */
	private void requestLocationPermission() {
		synchronized(this) {
			FragmentActivity activity = getActivity();
			if(activity == null) {
				permissionPending = true;
				return;
			}
			permissionPending = false;
			updateReceiver(activity, true);
			// Unlike the other checks in this class, the current grant is not tested first, so the
			// request is made on every call.
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1003);
		}
	}
	
	/**
	 * Used in last-known mode. The passive provider gets a card here too, and each render builds a
	 * fresh LocationCard, so nothing keeps a reference for later updates.
	 */
	private void addLocationCards() {
		CardListView cardList = getContentView();
		for(final String provider: lastLocations.keySet()) {
			cardList.addCard(new CardListView.CardRenderer() {
				@Override
				public void render(CardView cardView) {
					LocationCard locationCard = new LocationCard(getActivity(), provider);
					locationCard.updateValues(lastLocations.get(provider));
					cardView.addView(locationCard);
				}
			});
		}
	}
	
	/**
	 * Used in live mode. Each card is created once and kept in cards, so the same view is reused
	 * across renders and is also the view that listener updates reach.
	 */
	private void refreshCards() {
		stopLocationUpdates();
		cards = new HashMap<>();
		final CardListView cardList = getContentView();

		for(final String providerName: lastLocations.keySet()) {
			if(LocationManager.PASSIVE_PROVIDER.equals(providerName)) {
				continue;
			}
			
			final LocationCard card = new LocationCard(getActivity(), providerName);
			card.updateValues(lastLocations.get(providerName));
			cards.put(providerName, card);
			cardList.addCard(new CardListView.CardRenderer() {
				@Override
				public void render(CardView cardView) {
					if(card.getParent() != null) {
						// Detach the card from any card it was previously added to.
						((ViewGroup)card.getParent()).removeView(card);
					}
					cardView.addView(card);
				}
			});
		}
		
		// Listeners start only after cards is filled, so the first posted fix finds its card.
		startLocationUpdates();
	}
	
	/**
	 * Calling stopLocationUpdates first prevents duplicate registrations when this runs twice, for
	 * example from refreshCards and then onResume. With minimum time 0 and minimum distance 0,
	 * every fix the provider reports is delivered.
	 */
	private void startLocationUpdates() {
		synchronized(this) {
			stopLocationUpdates();
			listeners = new HashMap<>();
			for(String providerName: providers) {
				if(LocationManager.PASSIVE_PROVIDER.equals(providerName)) {
					continue;
				}
				ProviderUpdateListener providerListener = new ProviderUpdateListener(providerName);
				listeners.put(providerName, providerListener);
				locationManager.requestLocationUpdates(providerName, 0L, 0F, providerListener);
			}
			
			listening = true;
		}
	}
	
	/**
	 * Returns early when no listeners map exists yet or nothing is registered. Otherwise it
	 * removes and clears every listener.
	 */
	private synchronized void stopLocationUpdates() {
		if(listeners == null) {
			return;
		}
		if(!listening) {
			return;
		}
		
		for(LocationListener listener: listeners.values()) {
			locationManager.removeUpdates(listener);
		}
		listeners.clear();
		listening = false;
	}

	@Override
	public void loadData() {
        Context context = getContext();
        if(context == null) {
            return;
        }
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List<String> providerList = locationManager.getAllProviders();
        providers = new LinkedHashSet<>(providerList);
        lastLocations = new LinkedHashMap<>();
        for(String providerName: providerList) {
            Location lastLocation = locationManager.getLastKnownLocation(providerName);
            lastLocations.put(providerName, lastLocation);
        }

	}

	/**
	 * Retries a deferred permission request, bails out without permission, drops old listeners,
	 * then rebuilds the list: spinner card first, then provider cards, then updateAdapter.
	 */
	@Override
	public void buildContent() {
		// Retries a permission request that was deferred because getActivity() returned nothing at the time.
		if(permissionPending) {
			requestLocationPermission();
		}
		
		// Returning here leaves the card list untouched, so earlier content stays visible.
		if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
        // Stops old listeners before the list is cleared. In last-known mode nothing restarts them
        // afterwards.
        stopLocationUpdates();

        CardListView cardList = getContentView();
        cardList.clear();

        cardList.addCard(new CardListView.CardRenderer() {
            @Override
            public void render(CardView cardView) {
                String[] data = new String[] {
                        resources.getString(R.string.device_location_option_last_known),
                        resources.getString(R.string.device_location_option_live)
                };
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, data);
                AppCompatSpinner spinner = new AppCompatSpinner(getActivity(), null, R.attr.dropdownStyle);
                spinner.setAdapter(dataAdapter);
                // Position 1 is the live option, matching the order of the data array above.
                if (LocationFragment.this.liveUpdates) {
                    spinner.setSelection(1);
                }
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // For example, choosing position 1 while liveUpdates is false sets it true
                        // and rebuilds. A callback that repeats the current mode is ignored, which
                        // stops the rebuild from running again for its own preset selection.
                        boolean newLiveUpdates = position == 1;
                        if (newLiveUpdates != LocationFragment.this.liveUpdates) {
                            LocationFragment.this.liveUpdates = newLiveUpdates;
                            // This rebuilds the cards from data already loaded; no new load is
                            // started.
                            buildContent();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                cardView.addView(spinner);
            }
        });


        // Render cards
        if (liveUpdates) {
            refreshCards();
        } else {
            addLocationCards();
        }
        cardList.updateAdapter();
	}
	
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		
		if(visible) {
			requestLocationPermission();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		handler3 = new Handler();
		// getActivity() must be non-null at this point, or the cast call throws.
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Live listeners are restarted only in live mode. onPause() removes them.
		if(liveUpdates) {
			startLocationUpdates();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Runs in both modes. When nothing is registered, stopLocationUpdates returns at once.
		stopLocationUpdates();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if the receiver is still registered, since a received broadcast already
        // unregisters it.
        updateReceiver(getActivity(), false);
    }

    /**
     * A seven-row table with the provider name upper-cased as its subheader. The constructor
     * leaves the values blank and updateValues fills them in.
     */
    private class LocationCard extends PaddedInfoTable {
        private final TextView latitudeView;
        private final TextView longitudeView;
        private final TextView altitudeView;
        private final TextView accuracyView;
        private final TextView speedView;
        private final TextView bearingView;
        private final TextView ageView;

        public LocationCard(Context context, String providerName) {
            super(context);
            if(providerName != null) {
                addSubheader(providerName.toUpperCase());
            }

            latitudeView = new TextView(context);
            longitudeView = new TextView(context);
            altitudeView = new TextView(context);
            accuracyView = new TextView(context);
            speedView = new TextView(context);
            bearingView = new TextView(context);
            ageView = new TextView(context);

            addRow(R.string.device_location_prompt_latitude, latitudeView);
            addRow(R.string.device_location_prompt_longitude, longitudeView);
            addRow(R.string.device_location_prompt_altitude, altitudeView);
            addRow(R.string.device_location_prompt_accuracy, accuracyView);
            addRow(R.string.device_location_prompt_speed, speedView);
            addRow(R.string.device_location_prompt_bearing, bearingView);
            addRow(R.string.device_location_prompt_age, ageView);
        }

        /**
         * A null location leaves the previous text, so cards for providers without a fix stay
         * blank. Age is worked out once per update and does not advance between fixes.
         */
        private void updateValues(Location location) {
            if(location == null) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            // FORMAT_SECONDS renders degrees, minutes and seconds separated by colons.
            latitudeView.setText(Location.convert(location.getLatitude(), Location.FORMAT_SECONDS));
            longitudeView.setText(Location.convert(location.getLongitude(), Location.FORMAT_SECONDS));
            altitudeView.setText("" + location.getAltitude());
            accuracyView.setText("" + location.getAccuracy());
            speedView.setText("" + location.getSpeed());
            bearingView.setText("" + location.getBearing());
            // Age is milliseconds since the fix, divided down to whole seconds; a fix taken 90,500
            // ms ago passes 90 to formatDurationCompact.
            ageView.setText(FormatUtils.formatDurationCompact((int)((currentTime - location.getTime()) / 1000L), true));
        }
    }

    /**
     * Forwards each fix to the card for its provider. The update is posted to handler3, so the
     * view changes run on the looper of the thread that ran onCreate(Bundle).
     */
    private class ProviderUpdateListener implements LocationListener {

        /**
         * Key used to find this provider's card in the cards map at the time each update runs.
         */
        private final String providerName;

        private ProviderUpdateListener(String providerName) {
            this.providerName = providerName;
        }

        @Override
        public void onLocationChanged(final Location location) {
             handler3.post(new Runnable() {
                 @Override
                 public void run() {
                     if(cards == null) {
                         return;
                     }
                     final LocationCard card = cards.get(providerName);
                     if(card == null) {
                         return;
                     }
                     card.updateValues(location);
                 }
             });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
