/*
 * Guide screen: initLayout sets activity_guide and makes the guide_blockly view open
 * BlocklyListActivity through StartUtil with a null flag, so this screen stays on the back stack
 * underneath.
 */
package com.obvilix.robot.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.obvilix.robot.R;
import com.obvilix.robot.blockly.BlocklyListActivity;
import com.obvilix.robot.utils.StartUtil;

/**
 * 引导页：欢迎页之后的界面
 */
public class GuideActivity extends BaseActivity {

    @Override
    public void initLayout(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_blockly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartUtil.startintent(GuideActivity.this, BlocklyListActivity.class, null);
            }
        });
    }
}
