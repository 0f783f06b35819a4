package com.zennolor.avc.pj;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * The application object. It holds what the service and the screens share while a projector's
 * Wi-Fi network is requested: the network callback, the lock its waiters sleep on and the network
 * it handed over.
 */
public class MainApplication extends Application {
	/** Action of the broadcast sent just before a projector's Wi-Fi network is requested. */
	public static final String WIFI_CONNECT_START = "com.zennolor.avc.pj.WIFI_CONNECT_START";
	/** Number of Wi-Fi network requests made so far. */
	public static int connectCount = 0;

	private static MainApplication instance = null;

	/** Callback for the Wi-Fi network request; set by the screen that starts it. */
	public ConnectivityManager.NetworkCallback mNetworkCallback = null;
	/** Notified by mNetworkCallback when the requested network arrives, fails or is lost. */
	public final Object lock = new Object();

	private Network network = null;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public Network getNetwork() {
		return network;
	}
}
