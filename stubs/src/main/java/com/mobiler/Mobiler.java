package com.mobiler;

import standin.Calls;

/**
 * Stand-in for the Mobiler ad SDK (an ad service, not rebuilt): it prints each call; its one video
 * ad is always ready and, once shown, has played at once and tells the listener.
 */
public class Mobiler {
	private static Runnable sOnVideoAdPlayed;

	public static void setOnVideoAdPlayed(Runnable onVideoAdPlayed) {
		sOnVideoAdPlayed = onVideoAdPlayed;
	}

	public static void showAd() {
		Calls.record("Mobiler.showAd");
	}

	public static boolean isVideoAdReady() {
		return true;
	}

	public static void showVideoAd() {
		Calls.record("Mobiler.showVideoAd");
		if (sOnVideoAdPlayed != null) {
			sOnVideoAdPlayed.run();
		}
	}
}
