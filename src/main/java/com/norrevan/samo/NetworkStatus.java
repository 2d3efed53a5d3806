/*
 * Answers whether the active network is connected, asking ConnectivityManager anew on each call
 * with nothing cached.
 */
package com.norrevan.samo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection as ConnectivityManager reports it. The no-argument form uses the
 * application context kept by init, and answers false before it.
 */
final class NetworkStatus {
	private static Context appContext;

	private NetworkStatus() {
	}

	static void init(Context context) {
		// The application context is kept instead of the one passed, so this static field never
		// holds an Activity alive.
		appContext = context.getApplicationContext();
	}

	static boolean isConnected() {
		return appContext != null && isConnected(appContext);
	}

	static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
