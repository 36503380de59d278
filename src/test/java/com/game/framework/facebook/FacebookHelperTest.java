/*
 * Drives FacebookHelper sign-in and request deletion under Robolectric and checks, in order, the
 * Lua handler calls logged in Calls.all. setUp points the facebook.account property at a temp JSON
 * account, starts AppActivity, registers handler ids 1 to 5 and clears the log. Each test then
 * calls the helper and drains the main looper, so posted work has run before the log is compared.
 */
package com.game.framework.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.game.framework.FacebookLuaHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {

	@Before
	public void setUp() throws Exception {
		File account = File.createTempFile("account", ".json");
		// The account has one friend and one pending request, r1; user and friend fields come back
		// under other key names in the Lua payloads below.
		Files.write(account.toPath(), ("{\"token\":\"tok7\",\"user\":{\"id\":\"7\",\"name\":\"Ann\",\"picUrl\":\"p7\"},"
				+ "\"friends\":[{\"id\":\"8\",\"name\":\"Bob\",\"picUrl\":\"p8\"}],\"requests\":[{\"id\":\"r1\"}]}").getBytes());
		System.setProperty("facebook.account", account.getPath());
		Robolectric.setupActivity(AppActivity.class);
		// Ids 1 to 5 are the login, user, friends, token and request-deleted handlers; the
		// expected strings name them by these numbers.
		FacebookLuaHelper.setOnFacebookLoginHandler(1);
		FacebookLuaHelper.setOnFacebookSetUserHandler(2);
		FacebookLuaHelper.setOnFacebookSetFriendsHandler(3);
		FacebookLuaHelper.setOnFacebookSetTokenHandler(4);
		FacebookLuaHelper.setOnRequestDeletedHandler(5);
		// Cleared last, so calls made while the activity starts never reach the assertions.
		Calls.all.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInSendsAccountToLua() {
		FacebookHelper.login();
		idle();
		// Login result comes first, then token, user and friends; the friend list reaches Lua as
		// an object whose first friend is keyed friendInfo0, not as an array.
		assertEquals(Arrays.asList("Lua.call(1, true)", "Lua.call(4, tok7)",
				"Lua.call(2, {\"userId\":\"7\",\"userName\":\"Ann\",\"userPicUrl\":\"p7\"})",
				"Lua.call(3, {\"friendInfo0\":{\"friendId\":\"8\",\"friendName\":\"Bob\",\"friendPicUrl\":\"p8\"}})"), Calls.all);
	}

	@Test
	public void cancelledSignInGivesFalseAndHandlerZeroDropsTheEvent() {
		// A path with no file makes sign-in fail, so handler 1 gets false.
		System.setProperty("facebook.account", "no-such-account.json");
		FacebookHelper.login();
		idle();
		// With handler id 0, the second failed login adds nothing to the log.
		FacebookLuaHelper.setOnFacebookLoginHandler(0);
		FacebookHelper.login();
		idle();
		assertEquals(Arrays.asList("Lua.call(1, false)"), Calls.all);
	}

	@Test
	public void deleteOfUnknownRequestReportsFailure() {
		FacebookHelper.login();
		idle();
		// Drops the four sign-in calls so only the delete results remain.
		Calls.all.clear();
		// r2 is not among the account's requests and reports false; r1 is, and reports true; the
		// log keeps call order.
		FacebookHelper.deleteRequest("r2");
		FacebookHelper.deleteRequest("r1");
		idle();
		assertEquals(Arrays.asList("Lua.call(5, {\"requestId\":\"r2\",\"success\":false})",
				"Lua.call(5, {\"requestId\":\"r1\",\"success\":true})"), Calls.all);
	}
}
