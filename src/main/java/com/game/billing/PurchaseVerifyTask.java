/*
 * Sends one purchase to the verify server on a background thread and gives the verdict to the
 * listener on the main thread through onPostExecute. The body is a form with data and signature
 * URL-encoded, so the server gets the store's original JSON unchanged. A reply whose verified
 * field is true gives NONE, and false gives SERVER_VERIFY_ERROR.
 */
package com.game.billing;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Posts a purchase's data and signature to the verify server in the background. The server answers
 * {"verified": true} or {"verified": false}; no answer, or any other, is a network error.
 */
public class PurchaseVerifyTask extends AsyncTask<Void, Void, ErrorType> {

	public interface VerifyListener {
		void onVerifyFinished(ErrorType errorType);
	}

	private final Purchase mPurchase;
	private final String mUrl;
	private final VerifyListener mListener;

	public PurchaseVerifyTask(Purchase purchase, String url, VerifyListener listener) {
		mPurchase = purchase;
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected ErrorType doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			String form = "data=" + URLEncoder.encode(mPurchase.getOriginalJson(), "UTF-8")
					+ "&signature=" + URLEncoder.encode(mPurchase.getSignature(), "UTF-8");
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				reply.write(buffer, 0, n);
			}
			in.close();
			boolean verified = new JSONObject(reply.toString("UTF-8")).getBoolean("verified");
			return verified ? ErrorType.NONE : ErrorType.SERVER_VERIFY_ERROR;
		} catch (Exception e) {
			return ErrorType.NETWORK_ERROR;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ErrorType errorType) {
		mListener.onVerifyFinished(errorType);
	}
}
