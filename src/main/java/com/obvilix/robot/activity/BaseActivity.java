/*
 * Base screen: onCreate calls initLayout, always with a null listener, so subclasses build their
 * views there. Messages sent to the shared handler go to onHandlerMessage, which does nothing
 * unless overridden.
 */
package com.obvilix.robot.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;

/**
 * 界面基类：onCreate 时加载布局，handler 的消息交给 onHandlerMessage 处理
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so onHandlerMessage runs on the UI thread whichever thread sends
     * the message.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onHandlerMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(null);
    }

    public void onHandlerMessage(Message msg) {
    }

    public abstract void initLayout(SwipeRefreshLayout.OnRefreshListener refreshListener);
}
