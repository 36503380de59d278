/*
 * Passes every broadcast it receives, unchanged, to the parent receiver.
 */
package com.game.framework;

import android.content.Context;
import android.content.Intent;

import com.mobiler.stats.MobilerReferrerReceiver;

public class ReferrerReceiver extends MobilerReferrerReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
    
}
