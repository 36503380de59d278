/*
 * Parses the store's purchase JSON into the fields the billing code reads, keeping the exact
 * original string and signature, since the signature check and the verify request both use that
 * unchanged text. Absent fields read as empty strings through optString, and text that is not a
 * JSON object makes the constructor throw JSONException.
 */
package com.game.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store gives it: its purchase data (JSON) and the store's signature of it. */
public class Purchase {
	private final String mOrderId;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String originalJson, String signature) throws JSONException {
		JSONObject o = new JSONObject(originalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
