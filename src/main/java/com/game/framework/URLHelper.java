package com.game.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.cocos2dx.lua.AppActivity;

public class URLHelper {

    static private AppActivity sActivity;

    public static void init(Context ctx)
    {
        // The context must be an AppActivity; any other Context throws ClassCastException here.
        sActivity = (AppActivity)ctx;
    }

    public static void rate()
    {
        ApplicationInfo applicationInfo = sActivity.getApplicationContext().getApplicationInfo();
        final String appPackageName = applicationInfo.packageName;

        String url = "market://details?id=" + appPackageName;
        try
        {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            sActivity.startActivity(intent);
        }
        catch (Throwable e)
        {

        }
    }

    public static void contactUs(String strUserId)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        Context context = sActivity;
        // Stays 0 when the package lookup below fails, so the mail still goes out with "App
        // version: 0".
        int appVersion = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            appVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Device model: ").append(Build.MODEL);
        sb.append(", Firmware version: ").append(android.os.Build.VERSION.RELEASE);
        sb.append(", App version: ").append(appVersion);
        // The user id is added only when it is not the empty string; a null id passes this check
        // and is appended as "null".
        if (!"".equals(strUserId)) sb.append(", userId:").append(strUserId);
        sb.append(",\n");


        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@studio.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MiracleCity2_Problems");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString()) ;
        sActivity.startActivity(Intent.createChooser(emailIntent, "Problem e-mail"));
    }
}
