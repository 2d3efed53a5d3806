/*
 * Picks the store from the static store field and builds store-specific links: getAmazonPath
 * rewrites a details sublink, getOtherMarketUrl prefixes a configured base URL, and openMarketLink
 * tries an app link before falling back to a web one.
 */
package com.norrevan.samo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app store this build links to. Google Play unless the build sets store to AMAZON, or to
 * OTHER with the other store's base URL in R.string.other_market_url.
 */
public class MarketLinks {

	enum Store {
		GOOGLE_PLAY,
		AMAZON,
		OTHER
	}

	/**
	 * Read on every call, so a change takes effect for the next link built.
	 */
	static Store store = Store.GOOGLE_PLAY;

	public static boolean isAmazonMarket() {
		return store == Store.AMAZON;
	}

	public static boolean isOtherMarket() {
		return store == Store.OTHER;
	}

	/**
	 * Amazon knows apps only by package, so only the id of a "details?id=PKG" sublink carries
	 * over, as "android?p=PKG". Any other sublink gives an empty path.
	 */
	public static String getAmazonPath(String subUrl) {
		if (subUrl != null && subUrl.startsWith("details?")) {
			// For "details?id=com.example.app&hl=en" the parameters are "id=com.example.app" and
			// "hl=en", giving "android?p=com.example.app"; a bare "id=" is skipped.
			for (String parameter : subUrl.substring("details?".length()).split("&")) {
				if (parameter.startsWith("id=") && parameter.length() > "id=".length()) {
					return "android?p=" + parameter.substring("id=".length());
				}
			}
		}
		return "";
	}

	/**
	 * The sublink appended to the other store's base URL, or an empty string while no base URL is
	 * set.
	 */
	public static String getOtherMarketUrl(Context context, String subUrl) {
		String baseUrl = context.getString(R.string.other_market_url);
		return baseUrl.length() > 0 ? baseUrl + subUrl : "";
	}

	/**
	 * The failed start is what tells that no store app is installed: since Android 11 a lookup
	 * with resolveActivity sees only the apps the manifest declares it queries.
	 */
	public static void openMarketLink(Context context, String appUri, String webUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
		// Needed when the context is not an Activity, such as an application context, which cannot
		// start an activity without this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The same intent is reused with only its data changed; if nothing handles the web URL
			// either, this second start throws to the caller.
			intent.setData(Uri.parse(webUrl));
			context.startActivity(intent);
		}
	}
}
