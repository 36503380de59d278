package com.mobiler.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stand-in for the Mobiler install-referrer receiver: it passes the referrer on to MobilerStats. */
public class MobilerReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MobilerStats.setReferrer(intent.getStringExtra("referrer"));
	}
}
