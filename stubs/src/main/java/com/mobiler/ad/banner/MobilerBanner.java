package com.mobiler.ad.banner;

import standin.Calls;

/** Stand-in for the Mobiler banner ads (an ad service, not rebuilt): it prints each call. */
public class MobilerBanner {
	public enum BannerLayout { TOP, BOTTOM }

	public static void showAd(BannerLayout layout) {
		Calls.record("MobilerBanner.showAd", layout);
	}

	public static void hideAd() {
		Calls.record("MobilerBanner.hideAd");
	}
}
