/*
 * Application object whose onCreate initialises YYDSDKHelper with this context. Its fields hold
 * app-wide state: a list of activities that callers add and remove, a from-push flag, and the
 * agoraChannelId and agoraId values.
 */
package com.obvilix.robot.huanxin;

import android.app.Activity;
import android.app.Application;

import com.obvilix.robot.video.sdk.YYDSDKHelper;

import java.util.ArrayList;
import java.util.List;

public class DemoApplication extends Application {

    /**
     * An ArrayList, so adding one activity twice keeps two entries, and remove drops only the
     * first of them.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    private boolean fromPush;
    private String agoraChannelId;
    private long agoraId;

    @Override
    public void onCreate() {
        super.onCreate();
        YYDSDKHelper.getInstance().init(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void setFromPush(boolean fromPush) {
        this.fromPush = fromPush;
    }

    public void setAgoraChannelId(String agoraChannelId) {
        this.agoraChannelId = agoraChannelId;
    }

    public void setAgoraId(long agoraId) {
        this.agoraId = agoraId;
    }
}
