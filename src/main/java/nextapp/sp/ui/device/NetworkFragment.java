/*
 * Gathers telephony, active-connection, Wi-Fi and per-address network interface details and shows
 * them as cards. loadData reads the hostname property, the active network, and Wi-Fi and DHCP info
 * when the active network is Wi-Fi, then records one NetworkAddress for every address of every
 * interface. buildContent renders cards from these fields, and every card catches RuntimeException
 * and shows it as a row. The telephony card needs READ_PHONE_STATE, which is requested on becoming
 * visible along with a one-shot receiver for AppConstants.NETWORK_ACTION that calls
 * startLoading(). Between onResume and onPause, signal-strength callbacks are posted to handler4
 * and written into signalView.
 */
package nextapp.sp.ui.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import nextapp.sp.AppConstants;
import nextapp.sp.R;
import nextapp.sp.hardware.BuildProperties;
import nextapp.sp.hardware.SignalStrengths;
import nextapp.sp.ui.base.LoadingFragment;
import nextapp.sp.ui.view.CardListView;
import nextapp.sp.ui.view.PaddedInfoTable;
import nextapp.sp.util.DeviceFeatures;
import nextapp.sp.util.FormatUtils;
import nextapp.sp.util.Util;

public class NetworkFragment extends LoadingFragment {

	/**
	 * Holds a snapshot of one interface address. For a loopback address, the label is the
	 * interface display name followed by a space and the loopback suffix string.
	 */
	private static class NetworkAddress {
		private final String label;
		private final String hostAddress;
		private final String hostName;
		
		private NetworkAddress(Context context, NetworkInterface networkInterface, InetAddress inetAddress) {
			String name = networkInterface.getDisplayName();
			if(inetAddress.isLoopbackAddress()) {
				name = name + " " + context.getString(R.string.device_network_loopback_suffix);
			}
			label = name;
			hostAddress = inetAddress.getHostAddress();
			// InetAddress.getHostName() can perform a reverse name lookup; this constructor is
			// called only from loadData.
			hostName = inetAddress.getHostName();
		}
	}

	private Handler handler4;
	/**
	 * Set in onCreate; the telephony card reads it when checking for mobile data support.
	 */
	private Context context;
	private ConnectivityManager connectivityManager;
	private List<NetworkAddress> networkInterfaces;
	private TelephonyManager telephonyManager;
	/**
	 * Created by the telephony card render and replaced on each render. It stays null until then,
	 * so earlier signal updates are dropped.
	 */
	private TextView signalView;
	private String hostName;
	private WifiManager wifiManager;
	private DhcpInfo dhcpInfo;
	private NetworkInfo activeNetwork;
	private WifiInfo wifiInfo;
	/**
	 * Set only when the active network is Wi-Fi, and it gates the Wi-Fi card.
	 */
	private boolean wifiConnected = false;
	/**
	 * Tracks whether the broadcast receiver is registered; it does not track signal-strength
	 * listening.
	 */
	private boolean listening = false;
	private boolean permissionPending;

	/**
	 * Callbacks are posted rather than applied directly, so updateSignalStrength runs on
	 * handler4's looper.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onSignalStrengthsChanged(final SignalStrength value) {
			handler4.post(new Runnable() {
				@Override
				public void run() {
					updateSignalStrength(value);
				}
			});
		}
	};

	/**
	 * Acts as a one-shot trigger: it unregisters itself and then reloads, so later broadcasts wait
	 * for requestPhonePermission to register it again.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateReceiver(context, false);
			startLoading();
		}
	};
	
	/**
	 * Idempotent in both directions, because the listening flag is checked and changed under the
	 * instance lock.
	 */
	private void updateReceiver(Context c, boolean enabled) {
		synchronized(this) {
			if(enabled) {
				if(!listening) {
					LocalBroadcastManager.getInstance(c).registerReceiver(receiver, new IntentFilter(AppConstants.NETWORK_ACTION));
					listening = true;
				}
			} else {
				if(listening) {
					LocalBroadcastManager.getInstance(c).unregisterReceiver(receiver);
					listening = false;
				}
			}
		}
	}
	
	/**
	 * When the network type is NONE, only that name is shown. Otherwise a sample with dbm -85
	 * shows -85, the dBm units string, and then the network type in parentheses.
	 */
	private void updateSignalStrength(SignalStrength signalStrength) {
		if(signalView == null) {
			return;
		}
		SignalStrengths.SignalSample sample = SignalStrengths.readSignal(signalStrength);
		String strengthString = sample.network == SignalStrengths.SignalNetwork.NONE ? sample.network.toString() :
			sample.dbm + getResources().getString(R.string.units_dbm) + " (" + sample.network + ")";
		signalView.setText(strengthString);
	}


	
	/**
	 * Returns a new fragment with no arguments; nothing is scheduled here.
	 */
	public static NetworkFragment scheduleContentRefresh() {
		NetworkFragment fragment = new NetworkFragment();
		return fragment;
	}
	
	/**
	 * Defers the request through permissionPending when getActivity() returns nothing. The receiver is
	 * registered even when the permission is already granted.
	 */
	private synchronized void requestPhonePermission() {
		FragmentActivity activity = getActivity();
		if(activity == null) {
			permissionPending = true;
			return;
		}
		permissionPending = false;
		updateReceiver(activity, true);
		// Only asks when the permission is currently denied; the receiver registered above is what
		// triggers the reload after a grant.
		if(PackageManager.PERMISSION_DENIED == ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, 1002);
		}
	}
	
	private void startSignalListening() {
		// telephonyManager comes from onCreate. When it is null, listening is skipped, and the
		// telephony card is not built either.
		if(telephonyManager == null) {
			return;
		}
		// Callbacks are posted to handler4 so that signalView is changed on the looper of the
		// thread that ran onCreate(Bundle).
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
	
	private void stopSignalListening() {
		if(telephonyManager == null) {
			return;
		}
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The progress indicator is shown as soon as the view exists and stays until the loaded
		// content replaces it.
		showProgress();
		return view;
	}
	
	@Override
	public void loadData() {
		// Returns without changing any field when there is no context.
		Context context = getContext();
		if(context == null) {
			return;
		}
		
		BuildProperties buildProperties = new BuildProperties();
		// May be null, in which case the connection card leaves out the host-name row.
		hostName = buildProperties.getSystemProperty("net.hostname");
		
		try {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			activeNetwork = connectivityManager.getActiveNetworkInfo();
			
			// getActiveNetworkInfo() returns null when there is no active network. Calling
			// getType() then throws, the catch below logs it, and activeNetwork stays null with
			// the Wi-Fi fields unset.
			if(activeNetwork.getType() ==  ConnectivityManager.TYPE_WIFI) {
				wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiInfo = wifiManager.getConnectionInfo();
				dhcpInfo = wifiManager.getDhcpInfo();
				wifiConnected = true;
			}
		} catch(RuntimeException ee) {
			Log.d(AppConstants.LOG_TAG, "Device Info Error", ee);
		}
		
		try {
			// The list is created before enumerating, so a SocketException partway through keeps
			// the addresses collected so far.
			networkInterfaces = new ArrayList<>();
			Enumeration<?> interfaceEnum = NetworkInterface.getNetworkInterfaces();
			while(interfaceEnum.hasMoreElements()) {
				NetworkInterface networkInterface = (NetworkInterface) interfaceEnum.nextElement();
				Enumeration<?> addressEnum = networkInterface.getInetAddresses();
				while(addressEnum.hasMoreElements()) {
					InetAddress address = (InetAddress) addressEnum.nextElement();

					networkInterfaces.add(new NetworkAddress(context, networkInterface, address));
				}
			}
		} catch(SocketException ee) {
			Log.d(AppConstants.LOG_TAG, "Device Info Error", ee);
		}
	}

	@Override
	public void buildContent() {
		if(permissionPending) {
			requestPhonePermission();
		}
		
		CardListView cardList = getContentView();
		cardList.clear();
		
		if(telephonyManager != null) {
			cardList.addTextResource(R.string.device_heading_telephony);
			cardList.addCard(new CardListView.CardRenderer() {
				@SuppressLint("HardwareIds")
				@Override
				public void render(CardView cardView) {
					PaddedInfoTable table = new PaddedInfoTable(getActivity());
					// Permission is checked at render time, so a card rendered after a grant shows
					// the details even without a reload.
					if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
						try {
							// Data state and network type are shown as the raw integer constants.
							table.addRow(R.string.device_network_prompt_data_state, String.valueOf(telephonyManager.getDataState()));
							table.addRow(R.string.device_network_prompt_software_version, telephonyManager.getDeviceSoftwareVersion());
							table.addRow(R.string.device_network_prompt_operator, telephonyManager.getNetworkOperatorName() + " / " + telephonyManager.getNetworkOperator());
							table.addRow(R.string.device_network_prompt_type, String.valueOf(telephonyManager.getNetworkType()));
							table.addRow(R.string.device_network_prompt_country, telephonyManager.getNetworkCountryIso());
							table.addRow(R.string.device_network_prompt_device_id, telephonyManager.getDeviceId());
							table.addRow(R.string.device_network_prompt_phone_number, telephonyManager.getLine1Number());
							table.addRow(R.string.device_network_prompt_voicemail_number, telephonyManager.getVoiceMailNumber());
						} catch(RuntimeException ee) {
							table.addRow(R.string.device_prompt_exception, getString(R.string.device_exception_prefix) + " " + ee);
							Log.d(AppConstants.LOG_TAG, "Device Info Error", ee);
						}
					} else {
						table.addTextRow(R.string.device_network_telephony_na);
					}
					table.addRow(R.string.device_network_prompt_mobile_data_support, DeviceFeatures.hasTelephony(context)
									? R.string.generic_yes : R.string.generic_no);
					
					// A fresh view on every render; signal updates go to the most recently
					// rendered one.
					signalView = new TextView(getActivity());
					table.addRow(R.string.device_network_prompt_signal_strength, signalView);
					cardView.addView(table);
				}
			});
		}
		
		// A missing active network with no Wi-Fi leaves out the whole connection heading.
		if(activeNetwork != null || wifiConnected) {
			cardList.addTextResource(R.string.device_heading_connection);
			if(activeNetwork != null) {
				cardList.addCard(new CardListView.CardRenderer() {
					@Override
					public void render(CardView cardView) {
						PaddedInfoTable table = new PaddedInfoTable(getActivity());
						try {
							if(hostName != null) {
								table.addRow(R.string.device_network_prompt_host_name, hostName);
							}
							
							// Only mobile and Wi-Fi connections get a connection row; other types
							// add nothing here.
							switch(activeNetwork.getType()) {
							case ConnectivityManager.TYPE_MOBILE:
								table.addRow(R.string.device_network_prompt_connection, R.string.device_network_connection_mobile);
								break;

							case ConnectivityManager.TYPE_WIFI:
								table.addRow(R.string.device_network_prompt_connection, R.string.device_network_connection_wifi);
								break;
							}
						} catch(RuntimeException ee) {
							table.addRow(R.string.device_prompt_exception, getString(R.string.device_exception_prefix) + " " + ee);
							Log.d(AppConstants.LOG_TAG, "Device Info Error", ee);
						}
						cardView.addView(table);
					}
				});
			}
	
			if(wifiConnected) {
				cardList.addCard(new CardListView.CardRenderer() {
					@Override
					public void render(CardView cardView) {
						PaddedInfoTable table = new PaddedInfoTable(getActivity());
						try {
							table.addTitleRow(R.string.device_subheading_wifi);
							table.addRow(R.string.device_network_prompt_ssid, wifiInfo.getSSID());
							table.addRow(R.string.device_network_prompt_ssid_hidden, wifiInfo.getHiddenSSID() ?
									R.string.generic_yes : R.string.generic_no);
							table.addRow(R.string.device_network_prompt_bssid, wifiInfo.getBSSID());
							table.addRow(R.string.device_network_prompt_device_mac, wifiInfo.getMacAddress());
							// The link speed value is followed by the literal suffix Mbps.
							table.addRow(R.string.device_network_prompt_link_speed, wifiInfo.getLinkSpeed() + "Mbps");
							table.addRow(R.string.device_network_prompt_ip_address,
									Formatter.formatIpAddress(wifiInfo.getIpAddress()));
							table.addRow(R.string.device_network_prompt_gateway,
									Formatter.formatIpAddress(dhcpInfo.gateway));
							table.addRow(R.string.device_network_prompt_dns_1,
									Formatter.formatIpAddress(dhcpInfo.dns1));
							table.addRow(R.string.device_network_prompt_dns_2,
									Formatter.formatIpAddress(dhcpInfo.dns2));
							table.addRow(R.string.device_network_prompt_netmask,
									Formatter.formatIpAddress(dhcpInfo.netmask));
							table.addRow(R.string.device_network_prompt_dhcp_server,
									Formatter.formatIpAddress(dhcpInfo.serverAddress));
							// The DHCP lease duration is passed to formatDurationCompact as the
							// number of seconds.
							table.addRow(R.string.device_network_prompt_lease_duration,
									FormatUtils.formatDurationCompact(dhcpInfo.leaseDuration, true));
						} catch(RuntimeException ee) {
							table.addRow(R.string.device_prompt_exception, getString(R.string.device_exception_prefix) + " " + ee);
							Log.d(AppConstants.LOG_TAG, "Device Info Error", ee);
						}
						cardView.addView(table);
					}
				});
			}
		}
		
		// Null until a load has run. An empty list still shows the heading with no cards under it.
		if(networkInterfaces != null) {
			cardList.addTextResource(R.string.device_heading_network_interfaces);
			for(final NetworkAddress na: networkInterfaces) {
				cardList.addCard(new CardListView.CardRenderer() {
					@Override
					public void render(CardView cardView) {
						PaddedInfoTable table = new PaddedInfoTable(getActivity());
						try {
							table.addSubheader(na.label);
							table.addRow(R.string.device_network_prompt_ip_address, na.hostAddress);
							// When the reverse lookup fails, getHostName() returns the address
							// text itself, so the two values are equal and the host-name row is
							// left out.
							if(!Util.equalsNullSafe(na.hostAddress, na.hostName)) {
								table.addRow(R.string.device_network_prompt_host_name, na.hostName);
							}
						} catch(RuntimeException ee) {
							table.addRow(R.string.device_prompt_exception, getString(R.string.device_exception_prefix) + " " + ee);
							Log.d(AppConstants.LOG_TAG, "Device Info Error", ee);
						}
						cardView.addView(table);
					}
				});
			}
		}
		
		cardList.updateAdapter();
	}
	
	@Override
	public void setUserVisibleHint(boolean visible) {
		// Each time the fragment becomes visible, the permission check and receiver registration
		// run again, and are deferred when no activity is attached.
		super.setUserVisibleHint(visible);
		
		if(visible) {
			requestPhonePermission();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is kept for the render-time feature check; getContext() must be non-null
		// here, or the next line throws.
		context = getContext();
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		handler4 = new Handler();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Signal listening is active only while the fragment is resumed; onPause stops it.
		startSignalListening();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Signal listening is stopped in both onPause() and onDestroy(). Setting LISTEN_NONE more than once is
		// harmless.
		stopSignalListening();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSignalListening();
    }
}
