/*
 * Caches device and package facts once at startup. init reads the app's version code, then takes a
 * device id from the telephony service. If that is null it falls back to the android_id setting,
 * and then to a random UUID. It also stores the package name. The static getters return these
 * cached values, which stay empty or zero until init runs.
 */
package com.game.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceHelper {
	private DeviceHelper() {
	}
	private static String deviceId = "";
	private static String packageName = "";
	private static int versionCode;
	
	public static void init(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(applicationInfo.packageName, 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// This local shadows the static field, which is set only after both fallbacks have had
		// their chance.
		String deviceId = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any Throwable here, such as a SecurityException or a missing telephony service, is
			// swallowed so the fallbacks below still run.
			deviceId = telephonyManager.getDeviceId();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (deviceId == null) {
			deviceId = Settings.System.getString(context.getContentResolver(), "android_id");
		}
		if (deviceId == null) {
			// A random UUID differs on every init, so an id from this branch changes between
			// launches.
			deviceId = UUID.randomUUID().toString();
		}
		DeviceHelper.deviceId = deviceId;
		packageName = context.getPackageName();
	}

	public static String getDeviceId() {
		return deviceId;
	}
	
	public static String getPackageName() {
		return packageName;
	}
	
	public static int getVersionCode() {
		return versionCode;
	}
}
