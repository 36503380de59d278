/*
 * Remembers which order ids have been recorded, as keys in a private SharedPreferences file that
 * outlives the process. init is called from PurchaseActivity.onCreate and must run before getDP,
 * which returns null until then; only a key's presence counts.
 */
package com.game.billing;

import android.content.Context;
import android.content.SharedPreferences;

/** The order ids of verified purchases, kept across restarts. */
public class DataProvider {
	private static DataProvider sDataProvider;
	private final SharedPreferences mOrders;

	private DataProvider(Context context) {
		mOrders = context.getSharedPreferences("verified_orders", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		sDataProvider = new DataProvider(context.getApplicationContext());
	}

	public static DataProvider getDP() {
		return sDataProvider;
	}

	public boolean isExist(String orderId) {
		return mOrders.contains(orderId);
	}

	public void add(String orderId) {
		mOrders.edit().putBoolean(orderId, true).apply();
	}
}
