/*
 * Passes web view requests through to one AppActivity stored by init, which must run first.
 * showWebView hands its bounds, URL and onClosed value to the activity unchanged.
 */
package com.game.framework;

import android.content.Context;

import org.cocos2dx.lua.AppActivity;

public class WebViewHelper {
    static private AppActivity sActivity;
    public static void init(Context pContext)
    {
        // The context must be an AppActivity; any other Context throws ClassCastException.
        sActivity = (AppActivity)pContext;
    }

    public static void removeWebView()
    {
        sActivity.removeWebView();
    }

    public static void showWebView(
            final float fLeft,
            final float fTop,
            final float fWidth,
            final float fHeight,
            final String strUrl,
            final int onClosed)
    {
        sActivity.showWebView(
                fLeft,
                fTop,
                fWidth,
                fHeight,
                strUrl,
                onClosed);
    }

}
