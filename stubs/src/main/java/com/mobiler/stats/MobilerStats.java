package com.mobiler.stats;

import standin.Calls;

/** Stand-in for the Mobiler statistics SDK (an analytics service, not rebuilt): it prints each call. */
public class MobilerStats {
	public static void setDataVersion(int version) {
		Calls.record("MobilerStats.setDataVersion", version);
	}

	public static void setCurrentLevel(int level) {
		Calls.record("MobilerStats.setCurrentLevel", level);
	}

	public static void levelEnd(int levelId, boolean isNormalLevel, boolean isWin, int playTime, boolean isItemUsed) {
		Calls.record("MobilerStats.levelEnd", levelId, isNormalLevel, isWin, playTime, isItemUsed);
	}

	public static void pay(String orderId, String productId, int price) {
		Calls.record("MobilerStats.pay", orderId, productId, price);
	}

	public static void itemUse(int level, int itemId, int count) {
		Calls.record("MobilerStats.itemUse", level, itemId, count);
	}

	public static void itemGet(int level, int itemId, int count, int source) {
		Calls.record("MobilerStats.itemGet", level, itemId, count, source);
	}

	public static void currencyGet(int level, int currencyId, int count, int source) {
		Calls.record("MobilerStats.currencyGet", level, currencyId, count, source);
	}

	public static void currencyUse(int level, int currencyId, int count, int target) {
		Calls.record("MobilerStats.currencyUse", level, currencyId, count, target);
	}

	public static void customNumberEvent(int level, int category, int action, int eventValue) {
		Calls.record("MobilerStats.customNumberEvent", level, category, action, eventValue);
	}

	public static void customCountEventWithValue(int level, int category, int eventValue) {
		Calls.record("MobilerStats.customCountEventWithValue", level, category, eventValue);
	}

	public static void reachLevelTotalTime(int level, int totalTimeInSec) {
		Calls.record("MobilerStats.reachLevelTotalTime", level, totalTimeInSec);
	}

	public static void setReferrer(String referrer) {
		Calls.record("MobilerStats.setReferrer", referrer);
	}
}
