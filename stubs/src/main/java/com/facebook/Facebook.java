package com.facebook;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Calls;

/**
 * Stand-in for Facebook's sign-in and social service (a sign-in service, not rebuilt). Signing in
 * reads the account from the JSON file that the system property "facebook.account" names:
 * {"token", "user": {"id", "name", "picUrl"}, "friends": [users], "requests": [{"id", ...}]}.
 * No such file is a cancelled sign-in.
 */
public class Facebook {
	private static JSONObject sAccount;

	public static boolean logIn() {
		try {
			String path = System.getProperty("facebook.account", "");
			sAccount = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			sAccount = null;
		}
		return sAccount != null;
	}

	public static void logOut() {
		sAccount = null;
	}

	public static String getAccessToken() {
		return sAccount.optString("token");
	}

	public static JSONObject getUser() {
		return sAccount.optJSONObject("user");
	}

	public static JSONArray getFriends() {
		return sAccount.optJSONArray("friends");
	}

	/** Shares a link on the user's feed: 0 when done, 1 when nobody is signed in. */
	public static int share(String link) {
		Calls.record("Facebook.share", link);
		return sAccount == null ? 1 : 0;
	}

	/** The pending game requests, as a JSON array. */
	public static String getGameRequests() {
		return sAccount == null ? "[]" : sAccount.optJSONArray("requests").toString();
	}

	/** Deletes a pending game request; false when there is no such request. */
	public static boolean deleteGameRequest(String requestId) {
		JSONArray requests = sAccount == null ? new JSONArray() : sAccount.optJSONArray("requests");
		for (int i = 0; i < requests.length(); i++) {
			if (requestId.equals(requests.optJSONObject(i).optString("id"))) {
				requests.remove(i);
				return true;
			}
		}
		return false;
	}
}
