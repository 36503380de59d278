/*
 * Connects Lua scripts to the ad and rating helpers. Lua registers handler ids for the video-ready
 * and video-played events, and VideoReady and onVideoAdPlayed call those handlers on the GL
 * thread. init must run first, because both post through the stored activity.
 */
package com.game.framework;

import android.util.Log;

import com.mobiler.Mobiler;
import com.mobiler.ad.banner.MobilerBanner;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MobilerLuaHelper {

	public static Cocos2dxActivity _activity;
	/**
	 * Lua function handles. Until one is set it stays 0, and onVideoAdPlayed then calls nothing,
	 * since it needs a positive id.
	 */
	public static int _onVideoAdReadyHandler;
	public static int _onVideoAdPlayedHandler;

	public static void init(Cocos2dxActivity activity) {
		_activity = activity;
	}

	public static void rate() {
		URLHelper.rate();
	}
	
	public static void showAd() {
		Mobiler.showAd();
	}
	
	public static void VideoReady() {
		Log.v("MobilerLuaHelper", "VideoReady");
		_activity.runOnGLThread(new Runnable() {
			public void run() {
				// Readiness is passed as the string "true" or "false", checked when the GL thread
				// runs the task.
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
						_onVideoAdReadyHandler, Boolean.toString(Mobiler.isVideoAdReady()));
			}
		});
	}
	
	public static void showVideoAd() {
		if(Mobiler.isVideoAdReady()) {
			Mobiler.showVideoAd();
		}
	}
	
	public static void setVideoPlayedCallBack(int onVideoPlayedHandler) {
		_onVideoAdPlayedHandler = onVideoPlayedHandler;
	}
	
	public static void setVideoReadyCallBack(int onVideoReadyHandler) {
		_onVideoAdReadyHandler = onVideoReadyHandler;
	}
	
	public static void onVideoAdPlayed() {
		if(_onVideoAdPlayedHandler > 0) {
			_activity.runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
							_onVideoAdPlayedHandler, "true");
				}
			});
		}
	}
	
	public static void showBannerAd() {
		MobilerBanner.showAd(MobilerBanner.BannerLayout.BOTTOM);
	}
	
	public static void hideBannerAd() {
		MobilerBanner.hideAd();
	}
	
	public static void showFeaturedDialog() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
