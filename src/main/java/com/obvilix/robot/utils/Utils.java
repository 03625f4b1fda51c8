/*
 * Unregistering swallows the IllegalArgumentException thrown for a receiver that is not
 * registered, so calling it twice only prints a stack trace.
 */
package com.obvilix.robot.utils;

import android.content.BroadcastReceiver;
import android.content.Context;

public class Utils {

    /**
     * 注销广播接收者；未注册时忽略
     */
    public static void unRegisterReceiver(BroadcastReceiver receiver, Context context) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
