/*
 * Opens a store link built from the Market236297_sublink string resource, with the branch picked
 * by MarketLauncher checks: Amazon first, then Chromebook, else Google Play.
 */
package com.galrara.ritmo957cubaton;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market236297 {
	
	public void runIntent(Context context) {
		Context praiseContext = context.getApplicationContext();
		Resources res = praiseContext.getResources();
		String link = res.getString(R.string.Market236297_sublink);

		if (MarketLauncher.isAmazon()) {
			// check for amazon URI
			String amzId = MarketLauncher.extractAmazonId(link);
			// If no Amazon id can be pulled from the link, a toast is shown and nothing opens.
			if (amzId.length() > 0) {
				String uri = "amzn://apps/" + amzId;
				String uri2 = "http://www.amazon.com/gp/mas/dl/" + amzId;
				MarketLauncher.openLink(context, uri, uri2);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketLauncher.isChromebook()) {
			String appId = MarketLauncher.extractPlayId(context, link);
			// Unlike the Amazon branch, a missing id here fails silently.
			if (appId != null && !appId.equals("")) {
				MarketLauncher.openLink(context, appId, appId);
			}
		}
		else {
			// Extract Google Play Store app id or dev id
			String uri2, uri;
			String baseStr = "http://play.google.com/store/";

			if (link.startsWith("details?") || link.startsWith("developer?")) {
				baseStr = baseStr + "apps/";
			}
			else if (link.startsWith("dev?")) {
				baseStr = "https://play.google.com/store/apps/";
			}

			uri = "market://" + link;
			uri2 = baseStr + link;

			MarketLauncher.openLink(context, uri, uri2);
		}
	}
}
