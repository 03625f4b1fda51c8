/*
 * Starts an activity by class with no extras; only the exact string "finish" closes the caller,
 * and null or any other flag leaves it open.
 */
package com.obvilix.robot.utils;

import android.app.Activity;
import android.content.Intent;

public class StartUtil {

    /**
     * 打开界面；flag 为 "finish" 时关闭当前界面
     */
    public static void startintent(Activity activity, Class<?> cls, String flag) {
        activity.startActivity(new Intent(activity, cls));
        if ("finish".equals(flag)) {
            activity.finish();
        }
    }
}
