package com.appsflyer;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import standin.Calls;

/** Stand-in for the AppsFlyer attribution SDK (an analytics service, not rebuilt): it prints each event. */
public class AppsFlyerLib {
	private static final AppsFlyerLib sInstance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return sInstance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Calls.record("AppsFlyerLib.trackEvent", eventName, new TreeMap<String, Object>(eventValues));
	}
}
