/*
 * Starts AppActivity under Robolectric and checks what it and its helpers do: placing the web view
 * layout beside the engine view, the rank web view and its JavaScript bridge, the photo chooser
 * with its camera, gallery and crop results, and photo upload against local HTTP servers. Effects
 * are read from the Lua calls in Calls.all, from shadow state of the activity, dialogs and toasts,
 * and from files under a per-test temp save root. Work posted to the main looper runs only when
 * idle or waitFor drains it.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.game.framework.DeviceHelper;
import com.game.framework.FacebookLuaHelper;
import com.game.framework.ImageUploader;
import com.game.framework.MobilerLuaHelper;
import com.game.framework.WebViewHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Calls;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * The rank page on the uploader's host; the web view tests load it and use it to tell allowed
	 * navigation from blocked.
	 */
	private static final String RANK_PAGE = ImageUploader.HOST + "/rank/Rank.php";
	private AppActivity activity;
	private String saveRoot;

	@Before
	public void setUp() throws Exception {
		Calls.all.clear();
		activity = Robolectric.setupActivity(AppActivity.class);
		// Ends in a slash so file names append directly, as in saveRoot + "tempicon.jpg".
		saveRoot = Files.createTempDirectory("photos").toString() + "/";
		ImageUploader.setSaveRoot(saveRoot);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 250 times at 20 ms, about five seconds, draining the looper each round so
	 * results posted from a background upload can run; on failure the message lists every call
	 * seen.
	 */
	private static void waitFor(String call) throws InterruptedException {
		for (int i = 0; i < 250 && !Calls.all.contains(call); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(Calls.all.toString(), Calls.all.contains(call));
	}

	private static Bitmap photo() {
		// A blank bitmap, enough for the save and upload paths to write non-empty JPEG files.
		return Bitmap.createBitmap(228, 228, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void startLaysWebViewLayoutOverEngineViewAndInitsHelpers() {
		// The web view layout shares the surface view's parent, which places it over the engine
		// view.
		assertSame(activity.getSurfaceView().getParent(), activity.webViewLayout.getParent());
		assertEquals("com.melverio.game.mcity2", DeviceHelper.getPackageName());
		assertSame(activity, FacebookLuaHelper._activity);
		assertSame(activity, MobilerLuaHelper._activity);
	}

	@Test
	public void rankWebViewSendsVisitedFriendToLuaAndRemoveReleasesIt() throws Exception {
		// Left 10, top 20, width 300, height 400, then the URL and Lua handler 5; the layout
		// params must carry these four numbers as left margin, top margin, width and height.
		WebViewHelper.showWebView(10, 20, 300, 400, RANK_PAGE, 5);
		idle();
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) activity.webView.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(place.leftMargin, place.topMargin, place.width, place.height));
		assertEquals(RANK_PAGE, shadowOf(activity.webView).getLastLoadedUrl());

		// Looked up by the exact name firendVisitor; visit must carry @JavascriptInterface,
		// because from API 17 WebView exposes only annotated methods to page scripts.
		Object visitor = shadowOf(activity.webView).getJavascriptInterface("firendVisitor");
		assertTrue(visitor.getClass().getMethod("visit", int.class, String.class).isAnnotationPresent(JavascriptInterface.class));
		((MiracleCityHandler.FriendVisitor) visitor).visit(42, "Ann");
		idle();
		// The visit reaches handler 5 as id and name joined by a colon: 42 and Ann give "42:Ann".
		assertTrue(Calls.all.contains("Lua.call(5, 42:Ann)"));

		// Removing the view drops the activity's reference and releases handler 5 in Lua.
		WebViewHelper.removeWebView();
		idle();
		assertNull(activity.webView);
		assertTrue(Calls.all.contains("Lua.release(5)"));
	}

	@Test
	public void onlyRankPagesNavigate() {
		WebViewHelper.showWebView(0, 0, 100, 100, RANK_PAGE, 5);
		idle();
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		// false lets the web view load the address itself, so later rank pages open in place; any
		// other address gets true and the web view does not load it.
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, RANK_PAGE + "?page=2"));
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://www.example.com/"));
	}

	@Test
	public void pickedPhotoIsSavedAndItsPathGoesToLua() {
		ImageUploader.showPickPhoto(7);
		idle();
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 0 is the camera, item 1 the gallery.
		assertEquals("[Take photo, Pick photo]", Arrays.toString(chooser.getItems()));
		chooser.clickOnItem(1);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImageUploader.PHOTO_PICKED_WITH_DATA, picker.requestCode);

		// A cancelled pick must not call Lua at all.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(Calls.all.isEmpty());

		// The picked bitmap comes in the result's data extra; it is written as tempicon.jpg under
		// the save root and that full path goes to handler 7.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
		idle();
		assertTrue(Calls.all.contains("Lua.call(7, " + saveRoot + "tempicon.jpg)"));
		assertTrue(new File(saveRoot + "tempicon.jpg").length() > 0);
	}

	@Test
	public void cameraPhotoGoesToCropAndNoSdCardShowsToast() {
		// Choosing the camera needs external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageUploader.showPickPhoto(7);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// An OK camera result opens the crop screen under PHOTO_PICKED_WITH_DATA, so the cropped
		// image comes back through the same path as a gallery pick.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(ImageUploader.PHOTO_PICKED_WITH_DATA, crop.requestCode);

		// With storage removed, choosing the camera shows a toast and starts no activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ImageUploader.showPickPhoto(7);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("No SD card found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadSavesBothIconsAndGivesPhotoIdToLua() throws Exception {
		// Binds the fixed port 18765, which the refusing server in uploadReplyRules also binds;
		// stopping it in finally frees the port.
		GameServer server = new GameServer(new File("run/players.txt"), Files.createTempDirectory("server").toFile(), 18765);
		try {
			ImageUploader.saveTempBitmap(photo());
			// Uploads the bitmap saved just before; handler 11 gets the photo id on success and
			// handler 12 an empty string on failure.
			ImageUploader.startUploadImage("1001", "7", 11, 12);
			// The release of handler 12 marks the end of a successful upload.
			waitFor("Lua.release(12)");
			// Assumes the first logged call is the success call to 11; the regex keeps only its
			// digits, the photo id.
			String id = Calls.all.get(0).replaceAll("Lua.call\\(11, (\\d+)\\)", "$1");
			// The photo is kept under its id twice, as id.jpg and id_s.jpg.
			assertTrue(new File(saveRoot + id + ".jpg").length() > 0);
			assertTrue(new File(saveRoot + id + "_s.jpg").length() > 0);
		} finally {
			server.stop();
		}
		ImageUploader.showUploadImageFailedToast();
		idle();
		// The toast text comes from the image_upload_failed string resource.
		assertEquals(activity.getString(com.melverio.game.mcity2.R.string.image_upload_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadReplyRules() throws Exception {
		// A null bitmap gives 0, while each refused or failed upload below gives -1.
		assertEquals(0, ImageUploader.updateImage(activity, null, 1001, 7));
		// A one-element array, so the handler lambda sees the reply changed later; both "2|9" and
		// "error|9" are refused.
		String[] reply = {"2|9"};
		// Same port as the GameServer test, so the uploader reaches this server, which answers
		// every path with whatever reply holds.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		refusing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, reply[0].length());
			exchange.getResponseBody().write(reply[0].getBytes());
			exchange.close();
		});
		refusing.start();
		try {
			assertEquals(-1, ImageUploader.updateImage(activity, photo(), 1001, 7));
			ImageUploader.saveTempBitmap(photo());
			ImageUploader.startUploadImage("1001", "7", 11, 12);
			// A refused upload calls failure handler 12 with an empty string.
			waitFor("Lua.call(12, )");
			reply[0] = "error|9";
			assertEquals(-1, ImageUploader.updateImage(activity, photo(), 1001, 7));
		} finally {
			refusing.stop(0);
		}
		// With nothing listening on the port, the result is -1 too.
		assertEquals(-1, ImageUploader.updateImage(activity, photo(), 1001, 7));
	}
}
