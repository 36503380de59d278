/*
 * Checks the framework helpers that AppActivity.onCreate initialises. Each test starts the
 * activity under Robolectric and reads either the intents it started or the strings Calls.all
 * records for each outside call. setUp clears that record after start-up, so each test sees only
 * the calls it causes.
 */
package com.game.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.util.Arrays;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	private AppActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(AppActivity.class);
		Calls.all.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rateOpensTheAppsStorePage() {
		URLHelper.rate();
		MobilerLuaHelper.rate();
		// URLHelper.rate and MobilerLuaHelper.rate each start one view intent for the same store
		// page, and the loop reads them back in order.
		for (int i = 0; i < 2; i++) {
			Intent market = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=com.melverio.game.mcity2", market.getDataString());
		}
	}

	@Test
	public void contactMailTellsDeviceVersionAndUserIdWhenGiven() {
		URLHelper.contactUs("1001");
		String withId = mailText(shadowOf(activity).getNextStartedActivity());
		assertTrue(withId, withId.startsWith("Device model: " + Build.MODEL + ", Firmware version: " + Build.VERSION.RELEASE));
		// For user id 1001 the mail text ends with ", App version: 1, userId:1001," and a newline;
		// an empty id leaves the userId part out.
		assertTrue(withId, withId.endsWith(", App version: 1, userId:1001,\n"));
		URLHelper.contactUs("");
		assertFalse(mailText(shadowOf(activity).getNextStartedActivity()).contains("userId"));
	}

	private static String mailText(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is wrapped in a chooser, so its text is read from the chooser's
		// EXTRA_INTENT.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void deviceIdentityIsKnownAfterStart() {
		assertFalse(DeviceHelper.getDeviceId().isEmpty());
		assertEquals("com.melverio.game.mcity2", DeviceHelper.getPackageName());
		assertEquals(1, DeviceHelper.getVersionCode());
	}

	@Test
	public void logRoutesEachEventToItsStatsCall() {
		// Each row holds the event name, its JSON argument and the expected MobilerStats call. The
		// logLevelEnd row shows that "true" and "95" given as strings come out as true and 95, and
		// logCustomCountEvent passes only level, category and eventValue.
		String[][] events = {
				{ "setDataVersion", "3", "setDataVersion(3)" },
				{ "setCurrentLevel", "12", "setCurrentLevel(12)" },
				{ "logLevelEnd", "{\"levelId\":12,\"isNormalLevel\":\"true\",\"isWin\":false,\"playTime\":\"95\",\"isItemUsed\":true}", "levelEnd(12, true, false, 95, true)" },
				{ "logItemGet", "{\"level\":1,\"itemId\":2,\"count\":3,\"source\":4}", "itemGet(1, 2, 3, 4)" },
				{ "logItemUse", "{\"level\":1,\"itemId\":2,\"count\":3}", "itemUse(1, 2, 3)" },
				{ "logCrystalGet", "{\"level\":1,\"currencyId\":2,\"count\":3,\"source\":4}", "currencyGet(1, 2, 3, 4)" },
				{ "logCrystalCost", "{\"level\":1,\"currencyId\":2,\"count\":3,\"target\":4}", "currencyUse(1, 2, 3, 4)" },
				{ "logCustomNumberEvent", "{\"level\":1,\"category\":2,\"action\":3,\"eventValue\":4}", "customNumberEvent(1, 2, 3, 4)" },
				{ "logCustomCountEvent", "{\"level\":1,\"category\":2,\"eventValue\":4}", "customCountEventWithValue(1, 2, 4)" },
				{ "logReachLevelTotalTime", "{\"level\":1,\"totalTimeInSec\":60}", "reachLevelTotalTime(1, 60)" } };
		for (String[] event : events) {
			Calls.all.clear();
			StatisticLuaHelper.log(event[0], event[1]);
			assertEquals(Arrays.asList("MobilerStats." + event[2]), Calls.all);
		}
	}

	@Test
	public void malformedJsonAndUnknownEventAreDropped() {
		StatisticLuaHelper.log("logItemGet", "{\"level\":1,");
		StatisticLuaHelper.log("logSomethingElse", "{\"level\":1}");
		assertTrue(Calls.all.isEmpty());
	}

	@Test
	public void videoAdsTellLuaWhenReadyAndPlayedOnlyWithAFunctionSet() {
		MobilerLuaHelper.setVideoReadyCallBack(41);
		// The ready report is deferred: both showVideoAd calls are recorded before Lua.call(41,
		// true), which runs only at idle.
		MobilerLuaHelper.VideoReady();
		// With handle 0 the played report calls no Lua function, so only handle 42 gets
		// Lua.call(42, true).
		MobilerLuaHelper.setVideoPlayedCallBack(0);
		MobilerLuaHelper.showVideoAd();
		MobilerLuaHelper.setVideoPlayedCallBack(42);
		MobilerLuaHelper.showVideoAd();
		idle();
		assertEquals(Arrays.asList("Mobiler.showVideoAd()", "Mobiler.showVideoAd()", "Lua.call(41, true)", "Lua.call(42, true)"), Calls.all);
	}

	@Test
	public void installReferrerReachesStats() {
		// The install referrer broadcast, addressed to the app's own package, becomes a
		// setReferrer call once the main looper runs.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=test"));
		idle();
		assertEquals(Arrays.asList("MobilerStats.setReferrer(utm_source=test)"), Calls.all);
	}
}
