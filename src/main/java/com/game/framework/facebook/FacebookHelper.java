/*
 * Offers static Facebook calls for Lua and reports each result to the one
 * FacebookHelperCustomHandler held by the lazily made singleton. setFacebookHelperCustomHandler
 * must therefore run before any static call. Each call makes its request through
 * com.facebook.Facebook and passes the answer straight on.
 */
package com.game.framework.facebook;

import android.app.Activity;

import com.facebook.Facebook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs in to Facebook and makes its social calls for Lua; each result goes to the handler.
 */
public class FacebookHelper {
	private static FacebookHelper sInstance;
	private FacebookHelperCustomHandler mHandler;

	public static FacebookHelper getInstance() {
		if (sInstance == null) {
			sInstance = new FacebookHelper();
		}
		return sInstance;
	}

	/**
	 * The sign-in service here needs no activity of its own.
	 */
	public void init(Activity activity) {
	}

	public void setFacebookHelperCustomHandler(FacebookHelperCustomHandler handler) {
		mHandler = handler;
	}

	/**
	 * A signed-in user's token, profile and friends follow onLogin(true).
	 */
	public static void login() {
		FacebookHelperCustomHandler handler = getInstance().mHandler;
		boolean success = Facebook.logIn();
		// onLogin comes first, and the token, user and friends follow only on success, so the
		// handler knows the login worked before it receives them.
		handler.onLogin(success);
		if (success) {
			handler.setToken(Facebook.getAccessToken());
			JSONObject user = Facebook.getUser();
			handler.setUser(user.optString("id"), user.optString("name"), user.optString("picUrl"));
			JSONArray friends = Facebook.getFriends();
			// Friends are split into three arrays of equal length, paired by index; a missing
			// field becomes an empty string.
			String[] ids = new String[friends.length()];
			String[] names = new String[friends.length()];
			String[] picUrls = new String[friends.length()];
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.optJSONObject(i);
				ids[i] = friend.optString("id");
				names[i] = friend.optString("name");
				picUrls[i] = friend.optString("picUrl");
			}
			handler.setFriends(ids, names, picUrls);
		}
	}

	public static void logout() {
		Facebook.logOut();
		getInstance().mHandler.onLogout(true);
	}

	public static void share(String link) {
		getInstance().mHandler.onShare(Facebook.share(link));
	}

	public static void fetchGameRequests() {
		getInstance().mHandler.onGameRequestFetched(Facebook.getGameRequests());
	}

	public static void deleteRequest(String requestId) {
		// The request id is passed back with the result, so the handler can tell which deletion
		// finished.
		getInstance().mHandler.onRequestDeleted(requestId, Facebook.deleteGameRequest(requestId));
	}
}
