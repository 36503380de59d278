/*
 * Reports purchases to AppsFlyer. initPriceItem parses a JSON object that maps each sku to a price
 * string. dealPurchase looks up the bought sku there and sends an af_purchase event with the price
 * in dollars, the sku and USD. Nothing is sent until a price map has parsed, and init must have
 * stored the activity first.
 */
package com.game.framework;

import com.appsflyer.AppsFlyerLib;
import com.game.billing.Purchase;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerHelper {
	public static Cocos2dxActivity _activity;
	public static JSONObject priceItem = null;
	
	public static void init(Cocos2dxActivity activity) {
		_activity = activity;
	}
	
	public static void initPriceItem(String iapListMap) {
		try{
			// If parsing fails, priceItem keeps its earlier value, which is either a previous map
			// or null.
			priceItem = new JSONObject(iapListMap);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public final static JSONObject getPriceItem(){
		return priceItem;
	}
	
	public static void dealPurchase(Purchase purchase) {
		if (priceItem != null) {
			String itemId = purchase.getSku();
			String  priceTemp = priceItem.optString(itemId);
			if(priceTemp != "") {
				// A non-numeric price string makes this throw NumberFormatException out of
				// dealPurchase; for example, "499" parses to 499.0 and is reported as 4.99.
				float price = Float.valueOf(priceTemp);
				HashMap<String, Object> eventValue = new HashMap<String, Object>();
				// prices are stored in cents
				eventValue.put("af_revenue", price / 100.0F);
				eventValue.put("af_content_id", itemId);
				String currencyCode = "USD";
				eventValue.put("af_currency", currencyCode);
				// init must have set _activity before any purchase is reported.
				AppsFlyerLib.getInstance().trackEvent(_activity.getApplicationContext(), "af_purchase", eventValue);
			}
		}
	}
}
