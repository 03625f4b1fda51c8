/*
 * SwipeRefreshLayout subclass with only the inflation constructor, so it is created from layout
 * XML and not from code with a Context alone.
 */
package com.obvilix.robot.blockly;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 编程列表的下拉刷新布局
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
