package com.obvilix.robot.activity;

import android.support.v4.widget.SwipeRefreshLayout;

import com.obvilix.robot.R;

/**
 * 引导页：欢迎页之后的界面
 */
public class GuideActivity extends BaseActivity {

    @Override
    public void initLayout(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        setContentView(R.layout.activity_guide);
    }
}
