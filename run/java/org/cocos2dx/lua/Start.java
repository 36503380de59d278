/*
 * Runs a scripted play session of the game under Robolectric. main passes the script path to Host
 * through a system property, because JUnitCore creates Host itself and gives it no arguments.
 * Host.play starts a local GameServer, points the activity at it through system properties and
 * starts AppActivity. Each script line is either a user action that step plays against the screen
 * or a static Java call that call resolves by reflection. After each line, settle runs pending
 * work and prints what changed, and Host's fields carry that screen state to the next step.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.vending.billing.InAppBillingService;
import com.game.framework.ImageUploader;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/**
 * The start: launches AppActivity under Robolectric, with the game-server stand-in on 127.0.0.1,
 * then plays the game's Lua part from the script file named by the first argument (README).
 */
public class Start {
	public static void main(String[] args) {
		System.setProperty("script", args[0]);
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		private AppActivity activity;
		/**
		 * The newest intent the activity started, kept by settle; the photo and store steps answer
		 * it, so they always act on whatever was started last.
		 */
		private Intent lastStarted;
		private int toasts;
		private Dialog dialog;
		private WebView webView;
		private String webViewUrl;

		@Test
		public void play() throws Exception {
			File dir = Files.createTempDirectory("mcity2").toFile();
			GameServer server = new GameServer(new File("run/players.txt"), new File(dir, "server"), 0);
			// These are set before the activity starts, so code reading them meets the local
			// server; AppActivity.getVerifyUrl reads verify.url.
			System.setProperty("game.host", server.getAddress() + "/MCity2");
			System.setProperty("verify.url", server.getAddress() + "/main/Verify.php");
			System.setProperty("facebook.account", System.getProperty("facebook.account", "run/account.json"));
			activity = Robolectric.setupActivity(AppActivity.class);
			System.out.println("AppActivity started; game server at " + server.getAddress() + ", files under " + dir);
			settle();
			for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
				// ${host} becomes ImageUploader.HOST and ${dir} the run's temp directory; words
				// are then split on whitespace, so no argument can hold a space.
				line = line.trim().replace("${host}", ImageUploader.HOST).replace("${dir}", dir.getPath());
				if (!line.isEmpty() && !line.startsWith("#")) {
					System.out.println("> " + line);
					step(line.split("\\s+"));
					settle();
				}
			}
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				files.filter(Files::isRegularFile).forEach(file -> System.out.println("file " + file + ", " + file.toFile().length() + " bytes"));
			}
		}

		/**
		 * words[0] picks a user action, and any other word is taken as a class name for call. Each
		 * action works on state that settle recorded: choose needs a dialog, photo and store need
		 * a started intent, and link and visit need a web view.
		 */
		private void step(String[] words) throws Exception {
			ShadowActivity screen = shadowOf(activity);
			switch (words[0]) {
			case "choose": // the user taps item N of the dialog on screen
				shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(words[1]));
				break;
			case "photo": // the started picker returns a photo
				// A 228x228 bitmap in one colour is returned as the picker's "data" extra, and
				// receiveResult hands it to onActivityResult with the request code lastStarted was
				// started with.
				Bitmap photo = Bitmap.createBitmap(228, 228, Bitmap.Config.ARGB_8888);
				photo.eraseColor(Color.rgb(40, 120, 200));
				screen.receiveResult(lastStarted, Activity.RESULT_OK, new Intent().putExtra("data", photo));
				break;
			case "store": // the store's purchase screen answers
				// purchaseFlow works out the purchase screen's answer to the buy intent; its code
				// and data reach PurchaseActivity.onActivityResult through AppActivity.
				Instrumentation.ActivityResult answer = InAppBillingService.purchaseFlow(lastStarted);
				screen.receiveResult(lastStarted, answer.getResultCode(), answer.getResultData());
				break;
			case "link": // the user follows a link in the web view
				boolean blocked = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, words[1]);
				System.out.println("  web view " + (blocked ? "blocks " : "follows ") + words[1]);
				if (!blocked) {
					webView.loadUrl(words[1]);
				}
				break;
			case "visit": // the page's script calls firendVisitor.visit(userid, name)
				((MiracleCityHandler.FriendVisitor) shadowOf(webView).getJavascriptInterface("firendVisitor"))
						.visit(Integer.parseInt(words[1]), words[2]);
				break;
			case "referrer": // the store broadcasts the install referrer
				activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
						.setPackage(activity.getPackageName()).putExtra("referrer", words[1]));
				break;
			default: // a static call through the engine's bridge: class method arguments...
				call(words);
			}
		}

		/**
		 * Tries three packages in order and keeps the first class that loads. It then takes the
		 * first public static method named words[1] with exactly words.length - 2 parameters;
		 * types are not compared, so equal-count overloads go by getMethods order. For example,
		 * "AppActivity buyItem gem_100 p1" misses both framework packages, loads
		 * org.cocos2dx.lua.AppActivity and invokes buyItem("gem_100", "p1").
		 */
		private static void call(String[] words) throws Exception {
			Class<?> type = null;
			for (String pkg : new String[] { "com.game.framework.", "com.game.framework.facebook.", "org.cocos2dx.lua." }) {
				try {
					type = Class.forName(pkg + words[0]);
					break;
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
			for (Method method : type.getMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (method.getName().equals(words[1]) && Modifier.isStatic(method.getModifiers()) && params.length == words.length - 2) {
					Object[] args = new Object[params.length];
					for (int i = 0; i < args.length; i++) {
						// The word "" passes an empty string, which whitespace splitting could not
						// produce otherwise; int and float parameters are parsed from the text,
						// and all others get the text itself.
						String text = words[i + 2].equals("\"\"") ? "" : words[i + 2];
						args[i] = params[i] == int.class ? Integer.valueOf(text)
								: params[i] == float.class ? Float.valueOf(text) : text;
					}
					Object result = method.invoke(null, args);
					if (method.getReturnType() != void.class) {
						System.out.println("  returns " + result);
					}
					return;
				}
			}
			throw new IllegalArgumentException("no static " + words[0] + "." + words[1] + " with " + (words.length - 2) + " arguments");
		}

		/** Lets the main looper and the background work run, then prints what changed on screen. */
		private void settle() throws InterruptedException {
			// Six rounds of idling with 40 ms pauses give background threads, such as requests to
			// the local server, time to finish and post back; the final idle runs what they
			// posted.
			for (int i = 0; i < 6; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(40);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The shown-toast count only grows, so each new toast is printed once, though only the
			// latest text appears when several show between steps.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != dialog && latest instanceof AlertDialog) {
				dialog = latest;
				System.out.println("  dialog: " + shadowOf((AlertDialog) latest).getTitle() + " "
						+ shadowOf((AlertDialog) latest).getMessage() + " " + Arrays.toString(shadowOf((AlertDialog) latest).getItems())
						+ (latest.isShowing() ? "" : " (dismissed)"));
			}
			Intent started;
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				lastStarted = started;
				System.out.println("  intent: " + describe(started));
			}
			if (activity.webView != webView) {
				webView = activity.webView;
				webViewUrl = null;
				if (webView == null) {
					System.out.println("  web view: removed");
				} else {
					RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) webView.getLayoutParams();
					System.out.println("  web view at " + place.leftMargin + "," + place.topMargin + " size " + place.width + "x" + place.height);
				}
			}
			if (webView != null && !shadowOf(webView).getLastLoadedUrl().equals(webViewUrl)) {
				webViewUrl = shadowOf(webView).getLastLoadedUrl();
				System.out.println("  web view shows " + webViewUrl);
			}
		}

		/**
		 * Builds the action (null if none), the data URI, then each extra as key=value; an Intent
		 * extra, such as a chooser's target, is described recursively in brackets, and String
		 * arrays are expanded.
		 */
		private static String describe(Intent intent) {
			StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
			if (intent.getData() != null) {
				text.append(' ').append(intent.getData());
			}
			Bundle extras = intent.getExtras();
			for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
				Object value = extras.get(key);
				text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
						: value instanceof String[] ? Arrays.toString((String[]) value) : value);
			}
			return text.toString();
		}
	}
}
