/*
 * The game's main activity, which Lua drives through public methods and static entry points.
 * Screen work asked for from Lua, such as showing or removing a web view or picking a photo, is
 * posted as messages to MiracleCityHandler. Results go back to Lua on the GL thread through
 * Cocos2dxLuaJavaBridge, using the function handle saved with the request. onCreate sets the
 * static sActivity that the static entry points use, and initialises the helper classes with this
 * activity.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.game.billing.PurchaseOfflineActivity;
import com.game.framework.AppsFlyerHelper;
import com.game.framework.DeviceHelper;
import com.game.framework.FacebookLuaHelper;
import com.game.framework.FacebookPurchaseHelper;
import com.game.framework.ImageUploader;
import com.game.framework.MobilerLuaHelper;
import com.game.framework.URLHelper;
import com.game.framework.WebViewHelper;
import com.mobiler.Mobiler;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AppActivity extends PurchaseOfflineActivity {
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private static AppActivity sActivity;
	/**
	 * Static so setOnBuyItemFinishedHandler can store it without an instance; while it is 0, no
	 * purchase is reported to Lua.
	 */
	private static int _luaCallbackFunctionPurchase;

	/**
	 * The web view on screen; it is public so code outside this class, such as the run's settle,
	 * can read it.
	 */
	public WebView webView;
	public RelativeLayout webViewLayout;
	public ProgressBar progressBar;
	public int _luaCallbackFunctionWebview;
	private int _luaCallbackFunctionPickPhoto;
	private MiracleCityHandler mHandler;

	public AppActivity() {
		// There is no billing key here, so the store's signature check refuses every purchase.
		super("", PURCHASE_REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super runs first, so PurchaseActivity.onCreate sets up DataProvider before any purchase
		// can arrive.
		super.onCreate(savedInstanceState);
		sActivity = this;
		// web views are laid over the engine's view
		webViewLayout = new RelativeLayout(this);
		addContentView(webViewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mHandler = new MiracleCityHandler(this);

		DeviceHelper.init(this);
		URLHelper.init(this);
		WebViewHelper.init(this);
		ImageUploader.init(this);
		FacebookLuaHelper.init(this);
		AppsFlyerHelper.init(this);
		FacebookPurchaseHelper.init(this);
		MobilerLuaHelper.init(this);
		Mobiler.setOnVideoAdPlayed(new Runnable() {
			@Override
			public void run() {
				MobilerLuaHelper.onVideoAdPlayed();
			}
		});
	}

	@Override
	protected String getVerifyUrl() {
		return System.getProperty("verify.url", VERIFY_URL_DEFAULT);
	}

	public void showWebView(float x, float y, float width, float height, String url, int onClosed) {
		_luaCallbackFunctionWebview = onClosed;
		mHandler.obtainMessage(MiracleCityHandler.HANDLER_SHOW_WEBVIEW,
				new MiracleCityHandler.WebViewMessage(x, y, width, height, url)).sendToTarget();
	}

	public void removeWebView() {
		mHandler.sendEmptyMessage(MiracleCityHandler.HANDLER_REMOVE_WEBVIEW);
	}

	public void showPickPhoto(int luaCallbackFunction) {
		_luaCallbackFunctionPickPhoto = luaCallbackFunction;
		mHandler.sendEmptyMessage(MiracleCityHandler.HANDLER_PICK_PHOTO);
	}

	public void showUploadImageFailedToast() {
		mHandler.sendEmptyMessage(MiracleCityHandler.HANDLER_UPLOAD_IMAGE_FAILED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == ImageUploader.CAMERA_WITH_DATA) {
			ImageUploader.doCropPhoto(this);
		} else if (resultCode == RESULT_OK && requestCode == ImageUploader.PHOTO_PICKED_WITH_DATA) {
			// The "data" bitmap is saved, and Lua receives TEMP_FILE_PATH rather than the image.
			// The handle is copied to a final local and released after the call, so each pick
			// needs a new showPickPhoto.
			Bitmap photo = data.getParcelableExtra("data");
			ImageUploader.saveTempBitmap(photo);
			final int luaCallbackFunction = _luaCallbackFunctionPickPhoto;
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, ImageUploader.TEMP_FILE_PATH);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
				}
			});
		}
		// Every result, whatever its code, also goes to FacebookPurchaseHelper, and super runs
		// last so purchase results still reach PurchaseActivity.onActivityResult.
		FacebookPurchaseHelper.onActivityResult(data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lua: the function that each granted purchase is handed to, as "sku:orderId".
	 */
	public static void setOnBuyItemFinishedHandler(int handler) {
		_luaCallbackFunctionPurchase = handler;
	}

	/**
	 * Lua: starts the store's purchase flow for a sku.
	 */
	public static void buyItem(final String sku, final String developerPayload) {
		// Posted to the UI thread because calls from Lua need not arrive there, and the store
		// screen is started from the activity; sActivity must already be set by onCreate.
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sActivity.purchase(sku, developerPayload);
			}
		});
	}

	@Override
	protected void buyItemFinished(final String sku, final String orderId, String developerPayload) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// The handle is never released, so the same Lua function receives every purchase;
				// for sku gem_100 and order GPA.1 it gets "gem_100:GPA.1".
				if (_luaCallbackFunctionPurchase > 0) {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_luaCallbackFunctionPurchase, sku + ":" + orderId);
				}
			}
		});
	}
}
