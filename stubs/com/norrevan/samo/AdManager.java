package com.norrevan.samo;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which isn't rebuilt here: no ad is fetched, so the content ad
 * layout stays empty, and a restart has no ad to refresh.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadContentAd(Context context, LinearLayout contentAdLayout) {
	}

	public static void onActivityRestart() {
	}
}
