/*
 * Bridges Facebook events to Lua script callbacks. init registers a handler on the FacebookHelper
 * singleton. Its callbacks turn each event into a string (JSON for user, friends and request
 * deletion, plain text otherwise) and pass it to an onLua method. Each onLua method queues a
 * Runnable on the Cocos2d-x GL thread, which calls the Lua function whose id the script stored
 * through the matching setter. An id of zero or less counts as unset, so events that arrive before
 * registration are dropped.
 */
package com.game.framework;

import com.game.framework.facebook.FacebookHelper;
import com.game.framework.facebook.FacebookHelperCustomHandler;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLuaHelper {
	
	public static Cocos2dxActivity _activity;
	/**
	 * Lua function ids start at 0, which the run methods treat as "no callback registered".
	 */
	public static int _onLoginHandler;
	public static int _onLogoutHandler;
	public static int _onSetUserHandler;
	public static int _onSetFriendsHandler;
	public static int _onSetTokenHandler;
	public static int _onGameRequestFetchedHandler;
	public static int _onRequestDeletedHandler;
	public static int _onShareHandler;
	public static void init(Cocos2dxActivity activity) {
		_activity = activity;
		FacebookHelper.getInstance().init(_activity);
		FacebookHelper.getInstance().setFacebookHelperCustomHandler(new FacebookHelperCustomHandler(){

			@Override
			public void onLogin(boolean success) {
				onLuaLogin(success);
			}

			@Override
			public void onLogout(boolean success) {
				onLuaLogout(success);
			}

			@Override
			public void setUser(String id, String name, String picUrl) {				
				// Produces one string such as {"userId":…, "userName":…, "userPicUrl":…}; if a put
				// fails, nothing is sent to Lua.
				final JSONObject jo = new JSONObject();
				try {
					jo.put("userId", id);
					jo.put("userName", name);
					jo.put("userPicUrl", picUrl);
					final String userInfo = jo.toString();	
					onLuaSetUser(userInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void setFriends(String[] ids, String[] names, String[] picUrls) {
				// Friends go into one object with keys friendInfo0, friendInfo1 and so on rather
				// than a JSON array, so three ids give friendInfo0 to friendInfo2. names and
				// picUrls are indexed by the same i, so they need at least ids.length entries.
				final JSONObject jo = new JSONObject();
				for(int i=0; i< ids.length; i++){
					final JSONObject joFriend = new JSONObject();
					try {
						joFriend.put("friendId", ids[i]);
						joFriend.put("friendName", names[i]);
						joFriend.put("friendPicUrl", picUrls[i]);
						// A failed put skips only this friend, and the loop continues with the
						// next one.
						jo.put("friendInfo"+i, joFriend);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				onLuaSetFriends(jo.toString());				
			}

			@Override
			public void setToken(String token) {
				// token must not be null, because calling toString on null throws before anything
				// is queued.
				onLuaSetToken(token.toString());				
				
			}

			@Override
			public void onInvite(boolean success) {
				
			}

			@Override
			public void onShare(int errorCode) {
				onLuaShare(errorCode);
				
			}

			@Override
			public void onGameRequestPost(int errorCode) {
				
			}

			@Override
			public void onGameRequestFetched(String result) {
				onLuaGameRequestFetched(result.toString());
				
			}

			@Override
			public void onRequestDeleted(String requestId, boolean isSuccess) {
				// success is stored as a JSON boolean, so Lua receives, for example,
				// {"requestId":"…","success":true}.
				final JSONObject jo = new JSONObject();
				try {
					jo.put("requestId", requestId);
					jo.put("success", isSuccess);
					onLuaRequestDeleted(jo.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Each setter only stores the id; a later call replaces the earlier one, and passing 0 turns
	 * the callback off.
	 */
	public static void setOnFacebookLoginHandler(int handler)
	{
		_onLoginHandler = handler;
	}
	
	public static void setOnFacebookLogoutHandler(int handler)
	{
		_onLogoutHandler = handler;
	}
	
	public static void setOnFacebookSetUserHandler(int handler)
	{
		_onSetUserHandler = handler;
	}
	
	public static void setOnFacebookSetFriendsHandler(int handler)
	{
		_onSetFriendsHandler = handler;
	}
	
	public static void setOnFacebookSetTokenHandler(int handler)
	{
		_onSetTokenHandler = handler;
	}
	
	public static void setOnGameRequestFetchedHandler(int handler)
	{
		_onGameRequestFetchedHandler = handler;
	}
	
	public static void setOnRequestDeletedHandler(int handler)
	{
		_onRequestDeletedHandler = handler;
	}
	
	public static void setOnShareHandler(int handler)
	{
		_onShareHandler = handler;
	}
	
	
	public static void onLuaShare(final int errorCode){
		// Any exception while queuing the Runnable is swallowed and the event is lost; this
		// includes the case where _activity is still null because init has not run.
		try{
			// Lua is called on the GL thread, not on the caller's thread. The handler id is read
			// when the Runnable runs, not when it is queued.
			_activity.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					// errorCode reaches Lua as a decimal string, for example 0 becomes "0".
					if(_onShareHandler > 0)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onShareHandler, Integer.toString(errorCode));
					
				}
				
			});
		}catch(Exception e){
			
		}
	}
	
	public static void onLuaLogin(final boolean success){
		try{
			_activity.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					// success reaches Lua as the string "true" or "false", not as a boolean.
					if(_onLoginHandler > 0)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onLoginHandler, Boolean.toString(success));
				}
				
			});
		}catch(Exception e){
			
		}
	}
	
	public static void onLuaLogout(final boolean success){
		try{
			_activity.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					if(_onLogoutHandler > 0)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onLogoutHandler, Boolean.toString(success));
				}
				
			});
		}catch(Exception e){
			
		}
	}
	
	public static void onLuaSetUser(final String userInfo){
		try{
			_activity.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					if(_onSetUserHandler > 0)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onSetUserHandler, userInfo);
				}
				
			});
		}catch(Exception e){
			
		}
	}
	
	public static void onLuaSetToken(final String token){
		try{
			_activity.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					if(_onSetTokenHandler > 0)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onSetTokenHandler, token);
				}
				
			});
		}catch(Exception e){
			
		}
	}
	
	public static void onLuaSetFriends(final String friendInfos){
		try{
			_activity.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					if(_onSetFriendsHandler > 0)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onSetFriendsHandler, friendInfos);
				}
				
			});
		}catch(Exception e){
			
		}
	}
	public static void onLuaGameRequestFetched(final String data){
		try{
			_activity.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					if(_onGameRequestFetchedHandler > 0)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onGameRequestFetchedHandler, data);
				}
				
			});
		}catch(Exception e){
			
		}
	}
	public static void onLuaRequestDeleted(final String data){
		try{
			_activity.runOnGLThread(new Runnable(){

				@Override
				public void run() {
					if(_onRequestDeletedHandler > 0)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onRequestDeletedHandler, data);
				}
				
			});
		}catch(Exception e){
			
		}
	}
}
