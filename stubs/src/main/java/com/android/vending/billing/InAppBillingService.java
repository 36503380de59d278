package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import standin.Calls;

/**
 * Stand-in for the Google Play store's in-app billing service (a billing service, not rebuilt).
 * It answers unpaid: it owns nothing, and every purchase flow it starts ends cancelled.
 */
public class InAppBillingService {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The owned, unconsumed purchases of a package: none. */
	public static Bundle getPurchases(String packageName) {
		Bundle owned = new Bundle();
		owned.putInt(RESPONSE_CODE, 0);
		owned.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		owned.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return owned;
	}

	/** The intent that opens the store's purchase screen for a sku. */
	public static Intent getBuyIntent(String packageName, String sku, String developerPayload) {
		return new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
	}

	/** What the purchase screen started with a buy intent answers: unpaid. */
	public static Instrumentation.ActivityResult purchaseFlow(Intent buyIntent) {
		Calls.record("InAppBillingService.purchaseFlow", buyIntent.getStringExtra("sku"), "unpaid");
		return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
				new Intent().putExtra(RESPONSE_CODE, RESULT_USER_CANCELED));
	}

	public static int consumePurchase(String packageName, String purchaseToken) {
		Calls.record("InAppBillingService.consumePurchase", purchaseToken);
		return RESULT_ITEM_NOT_OWNED;
	}
}
