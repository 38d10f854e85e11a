package com.tellalin.soundtouch.android.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tellalin.soundtouch.android.ssdp.CNetworkUtilities;
import com.tellalin.soundtouch.android.ssdp.MulticastNetwork;
import com.tellalin.soundtouch.android.ssdp.TimerManager;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

/**
 * Tracks Wi-Fi and Ethernet state, answers getNetStats and setSSID requests with JSON replies, and
 * on API 21+ binds the process to Wi-Fi.
 */
public class WifiStateMonitor {

	/**
	 * Stores the last seen state of WiFi to prevent duplicate actions.
	 */
	private boolean wasWifiConnected = false;
	private boolean wasEthernetConnected = false;

	/**
	 * Stores the SSID from the last time the WiFi state is known to be stable or connected.
	 */
	private String lastSsid = "";

	/**
	 * Stores the request id of the pending setSsid/getNetStats request.
	 */
	private int pendingNetStatsId = -1;
	/**
	 * -1 means no setSSID request is pending. sendSetSsidResult resets it together with
	 * pendingSsid.
	 */
	private int setSsidRequestId = -1;

	/**
	 * Pending ssid to confirm we've connected to as part of a setSsid request, if any.
	 */
	private String pendingSsid = null;

	/**
	 * The Wi-Fi network callback last registered, replaced on each connectivity change.
	 */
	private ConnectivityManager.NetworkCallback wifiCallback = null;

	/**
	 * Handles connectivity changes and scan results for pending getNetStats and setSSID requests.
	 */
	public BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			SoundTouchLogger.logWarning("GBO-WIFISC", "* GabboServiceController::onReceive *");

			String action = intent.getAction();

			if (action == null) {
				return;
			} else if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
				SoundTouchLogger.logWarning("GBO-WIFISC", "GabboServiceController::onReceive  mSetSSIDssidName: " + pendingSsid);

				// Runs on every connectivity broadcast; the previous callback is replaced, not
				// added to.
				registerWifiCallback();
				boolean wifiNetworkDetailsHaveChanged;

				try {
					// This call also records the current state. A second call for the same
					// broadcast would report no change.
					wifiNetworkDetailsHaveChanged = WifiStateMonitor.this.isNetworkDetailsChanged();
				} catch (Exception e) {
					SoundTouchLogger.logDebugException("GBO-WIFISC", "Error while calling isNetworkDetailsChanged!", e);
					return;
				}

				// With no change in state or SSID, nothing follows, not even the networkChange
				// message.
				if (!wifiNetworkDetailsHaveChanged) {
					return;
				}

				String currentSsid = getCurrentSsid();

				// The first changed broadcast that has an SSID settles a pending setSSID: success
				// if it matches, failure otherwise.
				if (pendingSsid != null && currentSsid != null) {
					if (pendingSsid.equals(currentSsid)) {
						SoundTouchLogger.logInfo("GBO-WIFISC", "Network changed to setSSID request: " + pendingSsid);

						sendSetSsidResult(true);
					} else {
						SoundTouchLogger.logInfo("GBO-WIFISC", "Network not changed to setSSID request: " + currentSsid + " expected:" + pendingSsid);

						sendSetSsidResult(false);
					}

					// A result has been sent, so the timeout is no longer needed.
					TimerManager.cancelTimer("SetSSID");
				}

				final GabboServiceController updater = AppContainer.getInstance().getUpdater();

				if (!isWifiConnected() && !isEthernetConnected()) {
					updater.stopDeviceDiscovery();
				} else {
					// if there is a blocker screen being shown then we don't start device discovery
					if (!MainActivityHelper.isBlockerShown()) {
						if (updater == null) {
							SoundTouchLogger.logDebug("GBO-WIFISC", "service Controller is null cant start device discovery!");
							return;
						}

						try {
							MulticastNetwork ssdpService = AppContainer.getInstance().getSsdpService();
							if (ssdpService != null) {
								SoundTouchLogger.logDebug("GBO-WIFISC", "Start device discovery from WiFi BroadcastReceiver");

								updater.startDeviceDiscovery();
							}
						} catch (IOException e) {
							SoundTouchLogger.logDebugException("GBO-WIFISC", "Error while calling startDeviceDiscovery!", e);
						}
					}
				}

				// Sent for every detected change, disconnects included.
				sendNetworkChange();

			} else if (action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if (pendingNetStatsId != -1 /* Scan results should only be sent if this is set */) {
					try {
						processScanResults(context);
					} catch (Exception e) {
						e.printStackTrace();
						SoundTouchLogger.logDebugException("GBO-WIFISC", "Problem in creating getNetStats JSON result object!", e);
						sendErrorStatus(pendingNetStatsId);
					}
				}
			}
		}
	};

	/**
	 * Passing null unbinds the process. Below API 21 nothing is bound and false is returned.
	 */
	private boolean bindToNetwork(ConnectivityManager manager, Network network) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return manager.bindProcessToNetwork(network);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return ConnectivityManager.setProcessDefaultNetwork(network);
		} else {
			return false;
		}
	}

	private void registerWifiCallback() {
		// Bind the process to Wi-Fi whenever a Wi-Fi network becomes available (API 21+).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Context context = AppContainer.getInstance().getContext();
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkRequest wifiRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
			// Unregister the earlier callback so that callbacks do not pile up across broadcasts.
			if (wifiCallback != null) {
				connectivityManager.unregisterNetworkCallback(wifiCallback);
			}
			wifiCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					// Unbind first, then bind to the newly available Wi-Fi network.
					bindToNetwork(connectivityManager, null);

					if (bindToNetwork(connectivityManager, network)) {
						SoundTouchLogger.logError("GBO-WIFISC", "CWifiStateChange::bindToNetwork - transportType TRANSPORT_WIFI");
					}
				}
			};

			connectivityManager.registerNetworkCallback(wifiRequest, wifiCallback);
		}
	}

	/**
	 * Get the current network on which the process is bound.
	 *
	 * @param connectivityManager - connectivityManager application instance
	 */
	private Network getBoundNetwork(ConnectivityManager connectivityManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return connectivityManager.getBoundNetworkForProcess();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return ConnectivityManager.getProcessDefaultNetwork();
		} else {
			// The app is not bound to a particular network
			return null;
		}
	}

	/**
	 * Get the state of the Ethernet network from the connectivity manager.
	 */
	private NetworkInfo getEthernetNetworkInfo() {
		Context context = AppContainer.getInstance().getContext();
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = null;

		if (connectivityManager != null) {
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		}

		return networkInfo;
	}

	/**
	 * Get the state of the WiFi network from the connectivity manager.
	 */
	private NetworkInfo getWifiNetworkInfo() {
		Context context = AppContainer.getInstance().getContext();

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = null;
		if (connectivityManager != null) {
			/*
			 * On API 21+ prefer the network the process is bound to; older versions ask for the Wi-Fi network
			 * directly.
			 */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network boundNetwork = getBoundNetwork(connectivityManager);

				if (boundNetwork != null) {
					/*
					 * The bound network may have been removed in the meantime, so check against it.
					 */
					try {

						// Check the network info for the bound network
						networkInfo = connectivityManager.getNetworkInfo(boundNetwork);
					} catch (NullPointerException nullPointer) {
						SoundTouchLogger.logDebug("GBO-WIFISC", "CWiFiStateChange::getNetworkInfo   ==>> Bound network has been removed.");

						// If the bound network is gone, unbind and use the active network info
						bindToNetwork(connectivityManager, null);
						networkInfo = connectivityManager.getActiveNetworkInfo();
						SoundTouchLogger.logInfo("GBO-WIFISC", "CWiFiStateChange::getNetworkInfo   ==>> " + "New network:" + networkInfo);
					}
				} else {

					// If there is no active bind, grab our active network info from the connectivity manager
					networkInfo = connectivityManager.getActiveNetworkInfo();
				}

				// The active network may be mobile data or Ethernet, which is no Wi-Fi
				if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
					networkInfo = null;
				}
			} else {

				// For older versions of Android, grab the Wi-Fi network information from the connectivity manager
				networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
		}

		SoundTouchLogger.logInfo("GBO-WIFISC", "CWifiStateChange::getNetworkInfo * " + "networkInfo: " + (networkInfo != null ? networkInfo.toString() : null));

		return networkInfo;
	}

	/**
	 * On API level 23+, when location is disabled or the location permission is not granted, reports the current
	 * network directly instead of relying on scan results.
	 *
	 * @return true if the current network was reported this way, false otherwise
	 */
	@SuppressWarnings("deprecation")
	private boolean reportCurrentNetwork() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean locationEnabled = LocationSettingsManager.isLocationEnabled();
			boolean locationPermissionGranted = PermissionManager.checkCommandPermissions("LOCATION");

			if (!locationEnabled || !locationPermissionGranted) {
				// When Wi-Fi is off in settings, the reply carries an empty result list.
				boolean wifiEnabled = AppContainer.getInstance().getSettingsManager().isWifiEnabled();
				String ssid = "";
				String address = "";
				CNetworkUtilities networkUtilities = AppContainer.getInstance().getNetworkUtilities();
				WifiManager wm = networkUtilities.getWifiManager();
				WifiInfo wifiinfo = wm.getConnectionInfo();

				if (wifiinfo != null) {
					// For example, an int of 0x0501A8C0 becomes 0xC0A80105, whose bytes C0 A8 01
					// 05 give 192.168.1.5.
					byte[] ipAddress = BigInteger.valueOf(Integer.reverseBytes(wifiinfo.getIpAddress())).toByteArray();

					try {
						InetAddress myInetIp = InetAddress.getByAddress(ipAddress);
						address = myInetIp.getHostAddress();
					} catch (UnknownHostException exp) {
					}

					// Strips one leading and one trailing quote: "\"Home\"" becomes "Home".
					ssid = wifiinfo.getSSID().replaceAll("^\"|\"$", "");
				}

				try {
					JSONObject innerResult = new JSONObject();

					if (wifiEnabled) {
						innerResult.put("enabled", wifiEnabled);
						innerResult.put("ip-addr", address);
						innerResult.put("ssid", ssid);
						innerResult.put("kind", "Wireless");
					}

					JSONArray result = new JSONArray();

					// Only add the entry when there is one; otherwise the result list stays empty.
					if (innerResult.length() > 0) {
						result.put(innerResult);
					}

					JSONObject resultObject = new JSONObject();
					resultObject.put("result", result);
					resultObject.put("error", "");
					resultObject.put("id", pendingNetStatsId);

					AppContainer.getInstance().getSessionHelper().sendToJs(resultObject);

					return true;
				} catch (JSONException e) {
					sendErrorStatus(pendingNetStatsId);
				} finally {

					// Reset the id, even if json construction causes an exception.
					pendingNetStatsId = -1;
				}
			}
		}

		return false;
	}

	/**
	 * Compares current Wi-Fi and Ethernet state and SSID with the last seen values, then stores
	 * the current ones.
	 */
	private boolean isNetworkDetailsChanged() {
		boolean networkDetailsHaveChanged = false;
		String newSsid = getCurrentSsid();
		boolean isWifiConnected = isWifiConnected();
		boolean isEthernetConnected = isEthernetConnected();

		/*
		 * Report a change if the connection state changed or the connected Wi-Fi network changed.
		 */
		if (wasWifiConnected != isWifiConnected 														/* state has changed */
				|| (wasWifiConnected && wasWifiConnected == isWifiConnected && !lastSsid.equals(newSsid))	/* hasn't changed, but new network */
				|| (wasEthernetConnected != isEthernetConnected) 											/* state has changed */) {

			networkDetailsHaveChanged = true;
		}

		// If we are connected to a network, note the SSID to prevent duplication of actions on change.
		if (isWifiConnected || isEthernetConnected) {
			// lastSsid is kept across a disconnect. With only Ethernet connected, getCurrentSsid
			// returns "Local Area Network".
			lastSsid = newSsid;
		}

		// Remember the last state to track changes.
		wasWifiConnected = isWifiConnected;
		wasEthernetConnected = isEthernetConnected;

		return networkDetailsHaveChanged;
	}

	private boolean isSsidConfigured(String ssidName) {
		WifiManager wifiManager = (WifiManager) AppContainer.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

		// Wi-Fi is off: there is no list
		if (configuredNetworks == null) {
			return false;
		}

		for (WifiConfiguration config : configuredNetworks) {
			// Configured SSIDs are stored in quotes (see setSsid), so quotes are removed before
			// comparing.
			if (config.SSID.replace("\"", "").equals(ssidName)) {
				return true;
			}
		}

		return false;
	}

	private void processScanResults(Context context) throws JSONException {
		// The result or error is sent by reportCurrentNetwork itself
		if (reportCurrentNetwork()) {
			return;
		}

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> wifiScanList = new ArrayList<>();

		try {
			wifiScanList = wifiManager.getScanResults();
		} catch (SecurityException ex) {
			SoundTouchLogger.logDebug("GBO-WIFISC", ex.getMessage());

			// Try reporting the network, and if that fails report a generic
			// error
			if (!reportCurrentNetwork()) {
				sendErrorStatus(pendingNetStatsId);
			}

			return;
		}

		// Sort the list with the strongest signal first.
		Collections.sort(wifiScanList, new Comparator<ScanResult>() {
			@Override
			public int compare(ScanResult first, ScanResult second) {
				// Arguments are swapped so the strongest signal sorts first.
				return WifiManager.compareSignalLevel(second.level, first.level);
			}
		});

		String ssidName = getCurrentSsid();

		JSONArray resultList = new JSONArray();
		int resultId = -1;

		if (pendingNetStatsId != -1) {
			SoundTouchLogger.logInfo("GBO-WIFISC", "Processing getNetStats");

			for (ScanResult wifiScanResult : wifiScanList) {
				String address = null;

				// its connected only if SSID from the scanresult is equal to the current SSID
				boolean connected = (ssidName != null && ssidName.equals(wifiScanResult.SSID));

				// connected networks should have a non-null IP address
				if (connected) {
					// try to get the IP address of the connected network
					try {
						// Only the entry matching the current SSID gets the device's IPv4 address;
						// the others report null.
						InetAddress ipAddr = new MulticastNetwork().getIPv4Address();

						if (ipAddr != null) {
							address = ipAddr.getHostAddress();
						} else {
							SoundTouchLogger.logError("GBO-WIFISC", "* CWifiStateChange::processSSIDList; InetAddress is Null for Network:" + ssidName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Only report a network as enabled if we are connected to it and have an IP to report
				JSONObject network = new JSONObject();
				network.put("ssid", wifiScanResult.SSID);
				network.put("ip-addr", address == null ? JSONObject.NULL : address);
				network.put("kind", "Wireless");
				network.put("enabled", (connected && address != null));

				resultList.put(network);
			}

			// Clear the pending id so that a later scan broadcast does not answer the same request
			// again.
			resultId = pendingNetStatsId;
			pendingNetStatsId = -1;
		}

		JSONObject resultObject = new JSONObject();
		resultObject.put("result", resultList);
		resultObject.put("error", "");
		resultObject.put("id", resultId);

		SoundTouchLogger.logVerbose("GBO-WIFISC", "* CWifiStateChange::processSSIDList:" + resultObject.toString());

		AppContainer.getInstance().getSessionHelper().dispatchToWebView(resultObject, false);
	}

	private void
	sendNetworkChange() {
		SoundTouchLogger.logDebug("GBO-WIFISC", "* sendNetworkChange *");
		JSONObject method = null;

		try {
			method = new JSONObject();
			method.put("method", "networkChange");
			method.put("params", JSONObject.NULL);
			method.put("id", JSONObject.NULL);
		} catch (JSONException e) {
			// This should not happen
			SoundTouchLogger.logDebugException("GBO-WIFISC", "Problem in creating networkChange JSON object!", e);
			sendErrorStatus(1);
			method = null;
		}

		if (method != null) {
			SoundTouchLogger.logVerbose("GBO-WIFISC", "* CWifiStateChange::sendNetworkChange:" + method.toString());
			AppContainer.getInstance().getSessionHelper().sendToJs(method);
		}
	}

	/**
	 * Synchronized on this object, because both the receiver and the timeout task call it. The
	 * finally block clears the pending request even when building the JSON fails.
	 */
	private synchronized void sendSetSsidResult(boolean success) {
		try {
			JSONObject resultObject = new JSONObject();
			resultObject.put("result", success);
			resultObject.put("error", "");
			resultObject.put("id", setSsidRequestId);
			SoundTouchLogger.logVerbose("GBO-WIFISC", "* CWifiStateChange::sendSetSSIDResult:" + resultObject.toString());
			AppContainer.getInstance().getSessionHelper().dispatchToWebView(resultObject, false);
		} catch (JSONException e) {
			SoundTouchLogger.logDebugException("GBO-WIFISC", "Problem in creating setSSID JSON result object!", e);
		} finally {
			setSsidRequestId = -1;
			pendingSsid = null;
		}
	}

	public void setSsid(final String ssidName, final int requestId) {
		SoundTouchLogger.logWarning("GBO-WIFISC", "* CWifiStateChange::setSSID: ssidName: " + ssidName);

		// A request still pending is answered with failure before the new one replaces it.
		if (pendingSsid != null) {
			TimerManager.cancelTimer("SetSSID");
			sendSetSsidResult(false);
		}

		setSsidRequestId = requestId;
		pendingSsid = ssidName;

		WifiManager wifiMgr = (WifiManager) AppContainer.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);

		if (!isSsidConfigured(pendingSsid)) {
			WifiConfiguration config = new WifiConfiguration();
			// WifiConfiguration expects the SSID in quotes. KeyMgmt.NONE sets up an open network.
			config.SSID = "\"" + pendingSsid + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiMgr.addNetwork(config);
			wifiMgr.saveConfiguration();
			SoundTouchLogger.logInfo("GBO-WIFISC", "Added WifiConfig " + config.toString());
		} else {
			SoundTouchLogger.logInfo("GBO-WIFISC", "WifiConfig for " + pendingSsid + " already exists.");
		}

		boolean enableNetwork = false;
		boolean wifiConnected = false;
		List<WifiConfiguration> configuredNetworks = wifiMgr.getConfiguredNetworks();

		// Wi-Fi is off: there is no network to enable
		if (configuredNetworks == null) {
			// Wi-Fi is off, so the loop below finds nothing and the request fails.
			configuredNetworks = Collections.emptyList();
		}

		for (WifiConfiguration config : configuredNetworks) {
			String configSsidName = config.SSID.replace("\"", "");
			SoundTouchLogger.logInfo("GBO-WIFISC", "Part of Configured Networks List: " + configSsidName);

			if (configSsidName.equals(ssidName)) {
				// Disconnect, enable this network while disabling the others (true), then
				// reconnect.
				wifiMgr.disconnect();
				enableNetwork = wifiMgr.enableNetwork(config.networkId, true);
				wifiConnected = wifiMgr.reconnect();
				break;
			}
		}

		if (wifiConnected && enableNetwork) {
			// One-shot timeout named "SetSSID", cancelled when a connectivity broadcast settles
			// the request.
			TimerManager.scheduleOnce("SetSSID", 60, new TimerTask() {
				@Override
				public void run() {
					// Act only if this request is still the pending one. A later request, or a
					// result already sent, has changed or reset the id.
					if (requestId == setSsidRequestId) {
						SoundTouchLogger.logInfo("GBO-WIFISC", "setSSID not connected, re-enabling networks");

						sendSetSsidResult(false);
					}
				}
			});
		} else {
			SoundTouchLogger.logInfo("GBO-WIFISC", "setSSID Failed! in connecting to incoming SSID ");
			this.sendSetSsidResult(false);
		}
	}

	/**
	 * Stop receiving network broadcasts.
	 */
	public void unregisterNetworkReceiver() {
		AppContainer.getInstance().getMainActivity().unregisterReceiver(this.networkReceiver);
	}

	/**
	 * Get the SSID of the currently connected network.
	 */
	public String getCurrentSsid() {
		WifiManager wifiManager = (WifiManager) AppContainer.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
		// getSSID returns the name in quotes. They are removed here, and the name is returned only
		// while Wi-Fi is connected.
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		// strip the quotes from the name of the current connected network
		String ssid = wifiinfo.getSSID();

		if (ssid != null) {
			ssid = ssid.replace("\"", "");
		}

		if (this.isWifiConnected()) {
			return ssid;
		}

		if (this.isEthernetConnected()) {
			return "Local Area Network";
		}

		return null;
	}

	/**
	 * Requests network stats for the given request id. The result is sent directly, or after a Wi-Fi scan completes.
	 *
	 * @param requestId request id associated with this request
	 */
	public void requestNetStats(int requestId) {
		// Set first, because reportCurrentNetwork and the scan receiver both read it.
		pendingNetStatsId = requestId;

		if (reportCurrentNetwork()) {
			return;
		}

		String ssidName = getCurrentSsid();

		// While a setSSID is pending, stats are gathered only if the device is already on the
		// requested network. Otherwise an empty list is sent.
		if (pendingSsid != null && ssidName != null) {
			if (pendingSsid.equals(ssidName)) {
				WifiManager wifiManager = (WifiManager) AppContainer.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
				boolean scanSuccessful = wifiManager.startScan();

				if (!scanSuccessful) {
					sendErrorStatus(pendingNetStatsId);
				}
			} else {
				SoundTouchLogger.logInfo("GBO-WIFISC", "Network change in progress getNetStats request not Honoured");

				try {
					JSONArray result = new JSONArray();
					JSONObject resultObject = new JSONObject();
					resultObject.put("result", result);
					resultObject.put("error", "");
					resultObject.put("id", requestId);

					SoundTouchLogger.logVerbose("GBO-WIFISC", "* CWifiStateChange::getNetStats1:" + resultObject.toString());

					AppContainer.getInstance().getSessionHelper().sendToJs(resultObject);

					pendingNetStatsId = -1;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (ssidName == null && !isWifiConnected()) {
			SoundTouchLogger.logInfo("GBO-WIFISC", "No Network present");

			try {
				JSONArray result = new JSONArray();
				JSONObject resultObject = new JSONObject();
				resultObject.put("result", result);
				resultObject.put("error", "");
				resultObject.put("id", requestId);

				SoundTouchLogger.logVerbose("GBO-WIFISC", "* CWifiStateChange::getNetStats2:" + resultObject.toString());

				AppContainer.getInstance().getSessionHelper().sendToJs(resultObject);

				pendingNetStatsId = -1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// The reply is sent later, from processScanResults, when SCAN_RESULTS_AVAILABLE_ACTION
			// arrives.
			WifiManager wm = (WifiManager) AppContainer.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);

			if (!wm.startScan()) {
				sendErrorStatus(pendingNetStatsId);
			}
		}
	}

	/**
	 * Get the current Ethernet network state.
	 *
	 * @return boolean which indicates whether we're connected to an Ethernet network
	 */
	public boolean isEthernetConnected() {
		NetworkInfo networkInfo = getEthernetNetworkInfo();
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	/**
	 * Get the current Network state (whether it is enabled for Wi-Fi or not).
	 *
	 * @return boolean which indicates whether we're connected to a wifi network
	 */
	public boolean isWifiConnected() {
		NetworkInfo networkInfo = getWifiNetworkInfo();
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	/**
	 * Whether Wi-Fi is up for discovery: the phone is connected to a Wi-Fi network.
	 */
	public boolean isWifiEnabled() {
		return isWifiConnected();
	}

	/**
	 * Whether Ethernet is up for discovery: the phone is connected to an Ethernet network.
	 */
	public boolean isEthernetEnabled() {
		return isEthernetConnected();
	}

	/**
	 * Register for connectivity change and scan result broadcasts so that network changes and pending getNetStats
	 * requests can be handled.
	 */
	public void registerNetworkReceiver() {
		// Register Broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		try {
			AppContainer.getInstance().getMainActivity().registerReceiver(networkReceiver, intentFilter);
		} catch (Exception e) {
			SoundTouchLogger.logDebugException("GBO-WIFISC", "registerReceiver failed!", e);
		}
	}

	/**
	 * Send an error result for the specified request.
	 *
	 * @param requestId request id associated with this error
	 */
	public void sendErrorStatus(int requestId) {
		// Error replies use method "result" with error true, unlike the "error": "" of normal
		// results.
		SoundTouchLogger.logDebug("GBO-WIFISC", "* sendErrorStatus *");

		try {
			JSONObject resultObject = new JSONObject();
			resultObject.put("method", "result");
			resultObject.put("params", JSONObject.NULL);
			resultObject.put("error", true);
			resultObject.put("id", requestId);

			SoundTouchLogger.logVerbose("GBO-WIFISC", "* CWifiStateChange::sendErrorStatus:" + resultObject.toString());

			AppContainer.getInstance().getSessionHelper().sendToJs(resultObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
