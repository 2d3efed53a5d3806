/*
 * Opens the store page named by the Market273406_sublink string resource, choosing Amazon, another
 * configured store or Google Play, and passes MarketLinks an app-scheme link together with a web
 * link.
 */
package com.norrevan.samo;

import android.content.Context;
import android.widget.Toast;

public class Market273406 {

	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String subUrl = appContext.getResources().getString(R.string.Market273406_sublink);
		if (MarketLinks.isAmazonMarket()) {
			String amazonPath = MarketLinks.getAmazonPath(subUrl);
			// An empty Amazon path means no link can be built, so a toast is shown instead.
			if (amazonPath.length() > 0) {
				MarketLinks.openMarketLink(context, "amzn://apps/" + amazonPath, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isOtherMarket()) {
			String url = MarketLinks.getOtherMarketUrl(context, subUrl);
			// A missing or empty URL is silently ignored.
			if (url == null || url.equals("")) {
				// do nothing
			} else {
				MarketLinks.openMarketLink(context, url, url);
			}
		} else {
			String gpScheme = "market://";
			String gpWeb = "http://play.google.com/store/";

			if (subUrl.startsWith("details?") || subUrl.startsWith("developer?")) {
				gpWeb += "apps/";
			} else if (subUrl.startsWith("dev?")) {
				gpWeb = "https://play.google.com/store/apps/";
			}
			gpWeb += subUrl;

			MarketLinks.openMarketLink(context, gpScheme + subUrl, gpWeb);
		}
	}
	
}
