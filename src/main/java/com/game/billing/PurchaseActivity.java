/*
 * Base activity for the store's purchase flow: purchase opens the store screen, and each answer
 * goes through purchaseReceived, whether it comes from onActivityResult or from the owned list
 * read by initPurchase. That method checks the store's RSA signature against the constructor's
 * key, and only then builds a Purchase for the subclass's buyItemFinished. confirmPurchase
 * consumes a granted item, and logPurchase sends a sku and order id to three reporting helpers.
 * onCreate sets up DataProvider, which must exist before anything reads it.
 */
package com.game.billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.game.framework.AppsFlyerHelper;
import com.game.framework.FacebookPurchaseHelper;
import com.game.framework.StatisticLuaHelper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the store's purchase flow. Each purchase whose data the store signed with the app's key is
 * handed to buyItemFinished(Purchase); one that fails the check grants nothing.
 */
public abstract class PurchaseActivity extends Cocos2dxActivity {
	private static final String TAG = "PurchaseActivity";
	private final String mBase64EncodeKey;
	private final int mPurchaseRequestCode;

	public PurchaseActivity(String base64EncodeKey, int purchaseRequestCode) {
		mBase64EncodeKey = base64EncodeKey;
		mPurchaseRequestCode = purchaseRequestCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataProvider.init(this);
	}

	/**
	 * Owned purchases that were never consumed (granted or not) are handed on again.
	 */
	protected void initPurchase() {
		Bundle owned = InAppBillingService.getPurchases(getPackageName());
		ArrayList<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
		// The two lists are paired by index, so entry i of each belongs to the same purchase.
		for (int i = 0; i < data.size(); i++) {
			purchaseReceived(data.get(i), signatures.get(i));
		}
	}

	/**
	 * Opens the store's purchase screen; its answer comes to onActivityResult.
	 */
	public void purchase(String sku, String developerPayload) {
		startActivityForResult(InAppBillingService.getBuyIntent(getPackageName(), sku, developerPayload), mPurchaseRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes are ignored here; AppActivity handles its photo results
		// before calling this.
		if (requestCode == mPurchaseRequestCode) {
			if (resultCode == RESULT_OK) {
				purchaseReceived(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA),
						data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
			} else {
				Log.i(TAG, "purchase flow ended unpaid");
			}
		}
	}

	private void purchaseReceived(String purchaseData, String signature) {
		try {
			if (isSignedByStore(purchaseData, signature)) {
				buyItemFinished(new Purchase(purchaseData, signature));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.w(TAG, "purchase refused: its signature does not match the app's key");
	}

	private boolean isSignedByStore(String purchaseData, String signature) {
		try {
			// The key is base64 of an X.509 RSA public key. Any failure, such as an undecodable
			// key or signature or null input, returns false, so the purchase is refused.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mBase64EncodeKey, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(purchaseData.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Consumes the purchase at the store, so the item can be bought again.
	 */
	protected void confirmPurchase(Purchase purchase) {
		InAppBillingService.consumePurchase(getPackageName(), purchase.getToken());
	}

	protected void logPurchase(String sku, String orderId) {
		try {
			// Builds a Purchase holding only the order id and sku, with an empty signature, to
			// hand to the three reporting helpers.
			Purchase purchase = new Purchase(new JSONObject().put("orderId", orderId).put("productId", sku).toString(), "");
			AppsFlyerHelper.dealPurchase(purchase);
			FacebookPurchaseHelper.dealPurchase(purchase);
			StatisticLuaHelper.logPay(purchase);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public abstract void buyItemFinished(Purchase purchase);
}
