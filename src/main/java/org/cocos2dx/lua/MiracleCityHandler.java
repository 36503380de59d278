/*
 * Handler that turns message codes into UI work: showing or tearing down an in-game WebView with a
 * centered progress spinner, starting a photo pick, or toasting an upload failure. State is shared
 * through the activity's webView, progressBar, webViewLayout and Lua callback fields, so only one
 * web view exists at a time and a remove only acts after a show. Page scripts reach Lua through
 * FriendVisitor, which hops to the UI thread and then to the GL thread before calling the Lua
 * function.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melverio.game.mcity2.R;
import com.game.framework.ImageUploader;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MiracleCityHandler extends Handler
{
	/**
	 * Codes read from msg.what; handleMessage ignores any other value.
	 */
	public static final int HANDLER_SHOW_WEBVIEW = 1;
	public static final int HANDLER_REMOVE_WEBVIEW = 2;
	public static final int HANDLER_PICK_PHOTO = 3;
	public static final int HANDLER_UPLOAD_IMAGE_FAILED = 4;

	private AppActivity mActivity;

	public MiracleCityHandler(AppActivity activity)
	{
		mActivity = activity;
	}

	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case HANDLER_SHOW_WEBVIEW:
			showWebView(msg);
			break;
		case HANDLER_REMOVE_WEBVIEW:
			removeWebView(msg);
			break;
		case HANDLER_PICK_PHOTO:
			ImageUploader.doPickPhotoAction();
			break;
		case HANDLER_UPLOAD_IMAGE_FAILED:
			Toast.makeText(mActivity, mActivity.getString(R.string.image_upload_failed), Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Acts only while a web view exists, so repeated removes do nothing. It also releases the Lua
	 * function handle that FriendVisitor calls.
	 */
	private void removeWebView(Message msg)
	{
		if (mActivity.webView != null)
		{
			mActivity.webViewLayout.removeView(mActivity.progressBar);
			mActivity.webViewLayout.removeView(mActivity.webView);
			mActivity.webView.destroy();
			mActivity.webView = null;
			mActivity.progressBar = null;
			// Hands input focus back to the game surface once the web view is gone.
			mActivity.getSurfaceView().requestFocus();
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mActivity._luaCallbackFunctionWebview);			
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView(Message msg)
	{
		// A show while a web view is already open is ignored, and that message's geometry and URL
		// are dropped. msg.obj must be a WebViewMessage, or the cast throws.
		if (mActivity.webView == null)
		{
			WebViewMessage webViewMessage = (WebViewMessage) msg.obj;
			// load webpage
			mActivity.webView = new WebView(mActivity);
			mActivity.webView.getSettings().setJavaScriptEnabled(true);
			mActivity.webView.getSettings().setBuiltInZoomControls(false);
			mActivity.webView.getSettings().setSupportZoom(false);
			mActivity.webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			mActivity.webView.setHorizontalScrollBarEnabled(false);
			mActivity.webView.setVerticalScrollBarEnabled(true);
			mActivity.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mActivity.webViewLayout.addView(mActivity.webView);
			// set size and location;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) webViewMessage.width, (int) webViewMessage.height);
			params.leftMargin = (int) webViewMessage.x;
			params.topMargin = (int) webViewMessage.y;
			mActivity.webView.setLayoutParams(params);
			mActivity.webView.setBackgroundColor(0);
			mActivity.webView.loadUrl(webViewMessage.url);
			// progress indicator centered over the web view
			mActivity.progressBar = new ProgressBar(mActivity);
			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(64, 64);
			// The 64-pixel bar is offset by half its size so its center lands on the web view's
			// center; with left 100 and width 400, the margin is 100 + 200 - 32 = 268.
			barParams.leftMargin = params.leftMargin + params.width / 2 - 32;
			barParams.topMargin = params.topMargin + params.height / 2 - 32;
			mActivity.progressBar.setLayoutParams(barParams);
			mActivity.webViewLayout.addView(mActivity.progressBar);
			// disable long click
			mActivity.webView.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					// Returning true consumes the long press, so no selection or context menu
					// appears.
					return true;
				}
			});
			mActivity.webView.setWebChromeClient(new WebChromeClient()
			{
				public void onProgressChanged(WebView view, int newProgress)
				{
					// Hides the spinner at full progress, in addition to the hide in
					// onPageFinished.
					if (newProgress == 100)
					{
						mActivity.progressBar.setVisibility(View.GONE);
					}
				}
			});
			mActivity.webView.setWebViewClient(new WebViewClient()
			{
				// only the rank page may load in the web view; any other URL is blocked
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Returning true cancels the navigation; false lets the WebView load a URL
					// under the rank path itself, with the spinner shown.
					boolean ret = true;
					if (url.startsWith(ImageUploader.HOST + "/rank/Rank.php"))
					{
						mActivity.progressBar.setVisibility(View.VISIBLE);
						ret = false;
					}
					return ret;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					super.onPageStarted(view, url, favicon);
					mActivity.progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);

					mActivity.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
					mActivity.progressBar.setVisibility(View.GONE);
				}
			});
			// Page scripts must use exactly the name "firendVisitor" to call visit.
			mActivity.webView.addJavascriptInterface(new FriendVisitor(), "firendVisitor");
		}
	}

	// exposed to page scripts; forwards "userid:name" to the Lua web view callback
	class FriendVisitor
	{
		@JavascriptInterface
		public void visit(final int userid, final String name)
		{
			// JavascriptInterface methods run on a WebView background thread, so the call is
			// posted to the UI thread and then to the GL thread, where the Lua function is
			// invoked.
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mActivity.runOnGLThread(new Runnable()
					{
						@Override
						public void run()
						{
							// For example, userid 42 and name "Ann" give "42:Ann".
							String params = String.valueOf(userid) + ":" + name;
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mActivity._luaCallbackFunctionWebview, params);
						}
					});
				}
			});
		}
	}

	/**
	 * Geometry and URL carried in msg.obj for a show; the values are applied as pixel layout
	 * params.
	 */
	public static class WebViewMessage
	{
		public float x, y, width, height;
		public String url;

		public WebViewMessage(float x, float y, float width, float height, String url)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.url = url;
		}
	}
}
