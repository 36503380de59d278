/*
 * Callbacks through which FacebookHelper reports results, one method per outcome. After a login,
 * onLogin arrives first, and setToken, setUser and setFriends come only after a successful one.
 */
package com.game.framework.facebook;

/** Receives the results of FacebookHelper's calls. */
public interface FacebookHelperCustomHandler {
	void onLogin(boolean success);

	void onLogout(boolean success);

	void setUser(String id, String name, String picUrl);

	void setFriends(String[] ids, String[] names, String[] picUrls);

	void setToken(String token);

	void onInvite(boolean success);

	void onShare(int errorCode);

	void onGameRequestPost(int errorCode);

	void onGameRequestFetched(String result);

	void onRequestDeleted(String requestId, boolean isSuccess);
}
