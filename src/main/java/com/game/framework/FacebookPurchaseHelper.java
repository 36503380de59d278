/*
 * Logs purchases to Facebook app events using the price map that AppsFlyerHelper parsed.
 * dealPurchase looks up the sku's price string, divides it by 100 and logs the result in USD
 * through a new AppEventsLogger. init must have stored the activity before any purchase is
 * reported.
 */
package com.game.framework;

import android.content.Context;
import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.game.billing.Purchase;

import java.math.BigDecimal;
import java.util.Currency;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class FacebookPurchaseHelper {
	public static Cocos2dxActivity _activity;
	private static  Intent _intent = null;
	
	public static void init(Cocos2dxActivity activity) {
		_activity = activity;
	}

	public static void onActivityResult(Intent data){
		// Only the most recent result intent is kept; each call overwrites the previous one.
		_intent = data;
	}

	public static void dealPurchase(Purchase purchase) {
		JSONObject prices = AppsFlyerHelper.getPriceItem();
		if(prices != null) {
			String itemId = purchase.getSku();
			String  priceTemp = prices.optString(itemId);
			if(priceTemp != "") {
				// For example, "199" parses to 199.0, and dividing by 100.0 gives the double 1.99,
				// which BigDecimal.valueOf then wraps.
				float price = Float.parseFloat(priceTemp);
				Context ctx = _activity.getApplicationContext();
				AppEventsLogger logger = AppEventsLogger.newLogger(ctx);

				// prices are stored in cents
				logger.logPurchase(BigDecimal.valueOf(price / 100.0), Currency.getInstance("USD"));
			}			
		}
	}
}
