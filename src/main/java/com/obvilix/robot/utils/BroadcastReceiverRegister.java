/*
 * Registers one receiver for all the listed actions at the highest filter priority; the caller
 * must unregister it on the same context.
 */
package com.obvilix.robot.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class BroadcastReceiverRegister {

	public static void reg(Context context,
			String[] actions, BroadcastReceiver bc) {
		IntentFilter filter = new IntentFilter();
		for (int i = 0; i < actions.length; i++) {
			filter.addAction(actions[i]);
		}
		filter.setPriority(Integer.MAX_VALUE);
		context.registerReceiver(bc, filter);
	}
}
