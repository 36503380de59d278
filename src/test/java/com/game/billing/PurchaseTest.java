/*
 * Checks AppActivity's purchase path against a local HTTP server that acts as the verify server
 * and answers with whatever verifyReply holds. Calls.all records each reporting, store and Lua
 * call as a string, so each test compares the exact calls and their order.
 */
package com.game.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.game.framework.AppsFlyerHelper;
import com.game.framework.FacebookPurchaseHelper;
import com.game.framework.StatisticLuaHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static final String DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"developerPayload\":\"p1\",\"purchaseToken\":\"tok1\"}";
	private AppActivity activity;
	private HttpServer verifyServer;
	private final AtomicInteger verifyRequests = new AtomicInteger();
	/**
	 * Volatile because the server's handler reads it on the server's own thread.
	 */
	private volatile String verifyReply;

	@Before
	public void setUp() throws Exception {
		// Runs each AsyncTask's background step at once on the calling thread, so
		// PurchaseVerifyTask's request is finished when buyItemFinished returns; the result
		// reaches the listener when the test idles the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		verifyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		verifyServer.createContext("/", exchange -> {
			verifyRequests.incrementAndGet();
			exchange.sendResponseHeaders(200, verifyReply.length());
			exchange.getResponseBody().write(verifyReply.getBytes());
			exchange.close();
		});
		verifyServer.start();
		// Port 0 lets the system choose a free port. The URL built from it reaches the activity
		// through getVerifyUrl, and tearDown clears it again.
		System.setProperty("verify.url", "http://127.0.0.1:" + verifyServer.getAddress().getPort() + "/main/Verify.php");
		activity = Robolectric.setupActivity(AppActivity.class);
		// With gem_100 priced at 499, the reports show revenue 4.99 and pay(GPA.1, gem_100, 499).
		AppsFlyerHelper.initPriceItem("{\"gem_100\":\"499\"}");
		// This handle is the one that later appears as Lua.call(31, ...).
		AppActivity.setOnBuyItemFinishedHandler(31);
		Calls.all.clear();
	}

	@After
	public void tearDown() {
		verifyServer.stop(0);
		System.clearProperty("verify.url");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void verifiedPurchaseIsGrantedLoggedRememberedAndConfirmedOnce() throws Exception {
		verifyReply = "{\"verified\":true}";
		activity.buyItemFinished(new Purchase(DATA, "sig"));
		idle();
		// A verified purchase is reported to the three helpers, consumed, then handed to Lua, in
		// that order, and its order id is stored.
		assertEquals(Arrays.asList("AppsFlyerLib.trackEvent(af_purchase, {af_content_id=gem_100, af_currency=USD, af_revenue=4.99})",
				"AppEventsLogger.logPurchase(4.99, USD)",
				"MobilerStats.pay(GPA.1, gem_100, 499)",
				"InAppBillingService.consumePurchase(tok1)",
				"Lua.call(31, gem_100:GPA.1)"), Calls.all);
		assertTrue(DataProvider.getDP().isExist("GPA.1"));

		// The same order a second time is only consumed: its stored id skips verification,
		// reporting and Lua, so the server saw one request in all.
		Calls.all.clear();
		activity.buyItemFinished(new Purchase(DATA, "sig"));
		idle();
		assertEquals(Arrays.asList("InAppBillingService.consumePurchase(tok1)"), Calls.all);
		assertEquals(1, verifyRequests.get());
	}

	@Test
	public void refusedPurchaseGrantsAndShowsNothing() throws Exception {
		verifyReply = "{\"verified\":false}";
		activity.buyItemFinished(new Purchase(DATA, "sig"));
		idle();
		// A false verdict reports nothing, neither consumes nor stores the order, and leaves no
		// dialog showing.
		assertTrue(Calls.all.isEmpty());
		assertFalse(DataProvider.getDP().isExist("GPA.1"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unreachableOrNonsenseVerifyServerShowsTheAlert() throws Exception {
		verifyReply = "<html>busy</html>";
		activity.buyItemFinished(new Purchase(DATA, "sig"));
		idle();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(com.melverio.game.mcity2.R.string.purchase_verify_error_message), shadowOf(alert).getMessage());
		alert.dismiss();

		// A connection that fails takes the same path as the nonsense reply: the alert shows and
		// nothing is granted.
		System.setProperty("verify.url", "http://127.0.0.1:1/main/Verify.php");
		activity.buyItemFinished(new Purchase(DATA, "sig"));
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Calls.all.isEmpty());
	}

	@Test
	public void storeAnswerWithBadSignatureGrantsNothing() {
		AppActivity.buyItem("gem_100", "p1");
		idle();
		Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("gem_100", buy.getStringExtra("sku"));
		// The store answers OK, but the signature check in PurchaseActivity refuses the data, so
		// buyItemFinished is never reached and the verify server gets no request.
		shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, new Intent()
				.putExtra(InAppBillingService.INAPP_PURCHASE_DATA, DATA)
				.putExtra(InAppBillingService.INAPP_DATA_SIGNATURE, "c2lnbmF0dXJl"));
		idle();
		assertTrue(Calls.all.isEmpty());
		assertEquals(0, verifyRequests.get());
	}

	@Test
	public void purchaseIsReportedOnlyWithAPriceForItsSku() throws Exception {
		Purchase purchase = new Purchase(DATA, "sig");
		// First a price list without gem_100, then no list at all: in both cases AppsFlyerHelper,
		// FacebookPurchaseHelper and StatisticLuaHelper record nothing.
		AppsFlyerHelper.initPriceItem("{\"gem_500\":\"1999\"}");
		AppsFlyerHelper.dealPurchase(purchase);
		FacebookPurchaseHelper.dealPurchase(purchase);
		StatisticLuaHelper.logPay(purchase);
		AppsFlyerHelper.priceItem = null;
		AppsFlyerHelper.dealPurchase(purchase);
		FacebookPurchaseHelper.dealPurchase(purchase);
		StatisticLuaHelper.logPay(purchase);
		assertTrue(Calls.all.isEmpty());
	}
}
