/*
 * Adds a server check to the purchase flow. When a purchase finishes, an order id that
 * DataProvider already holds is only confirmed. Otherwise a PurchaseVerifyTask checks it against
 * getVerifyUrl() while a progress dialog that cannot be cancelled stays on screen. On success, the
 * subclass's abstract buyItemFinished gets the sku, order id and payload, then the purchase is
 * logged, its order id is recorded and the purchase is confirmed. onCreate runs initPurchase right
 * after the superclass setup.
 */
package com.game.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.melverio.game.mcity2.R;

public abstract class PurchaseOfflineActivity extends PurchaseActivity  {

	private ProgressDialog _progressDialog = null;
	/**
	 * Endpoint that getVerifyUrl returns unless a subclass overrides that method.
	 */
	protected String VERIFY_URL_DEFAULT = "https://billing.example/main/Verify.php";
	
	public PurchaseOfflineActivity(String base64EncodeKey, int purchaseRequestCode) {
		super(base64EncodeKey, purchaseRequestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPurchase();
	}
	
	protected String getVerifyUrl() {
		return VERIFY_URL_DEFAULT;
	}
	
	@Override
	public void buyItemFinished(final Purchase purchase) {
    	final String orderId = purchase.getOrderId();
    	// Orders already verified are only confirmed again
    	if (DataProvider.getDP().isExist(orderId) && !orderId.isEmpty()) {
    		confirmPurchase(purchase);
    	} else {
			showLoading();
			// The listener runs when the task finishes, and hideLoading comes first so the dialog
			// is gone before any callback, alert or confirmation.
			new PurchaseVerifyTask(purchase, getVerifyUrl(), new PurchaseVerifyTask.VerifyListener() {
			
				@Override
				public void onVerifyFinished(ErrorType errorType) {
					PurchaseOfflineActivity.this.hideLoading();
					if (errorType == ErrorType.NONE) {
						final String sku = purchase.getSku();
						final String developerPayload = purchase.getDeveloperPayload();
						PurchaseOfflineActivity.this.buyItemFinished(sku, orderId, developerPayload);
						PurchaseOfflineActivity.this.logPurchase(sku, orderId);
						// Recording the order id makes a later buyItemFinished for the same order
						// skip verification and go straight to confirmPurchase.
						DataProvider.getDP().add(orderId);
						PurchaseOfflineActivity.this.confirmPurchase(purchase);
					} else if (errorType == ErrorType.SERVER_VERIFY_ERROR) {
					} else {
						// Every error type other than NONE and SERVER_VERIFY_ERROR ends here with
						// an alert that only has an OK button.
						PurchaseOfflineActivity.this.alertVerifyingError();
					}

				}
			
			}).execute();
		}
    }
	
	private void showLoading() {
		// Dismissing any earlier dialog before the field is replaced keeps a second verification
		// from leaving the first dialog on screen with no reference to it.
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		_progressDialog = ProgressDialog.show(this, "", getString(R.string.purchase_verifying_tip), true, false);
	}
	
	private void hideLoading() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			// Clearing the field makes a second hideLoading call do nothing.
			_progressDialog = null;
		}
	}

	void alertVerifyingError() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(R.string.purchase_verify_error_message);
        bld.setCancelable(false);
        bld.setPositiveButton(android.R.string.ok, null);
        bld.create().show();
	}
	
    protected abstract void buyItemFinished(String sku, String orderId, String developerPayload);
	
}
