/*
 * List form of BlocklyShowFragment: it supplies a vertical LinearLayoutManager, one program per
 * row, and the list item layout, while data, binding and clicks stay in the base class.
 */
package com.obvilix.robot.blockly;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obvilix.robot.R;

/**
 * 编程列表：一行一个编程
 */
public class BlocklyListFragment extends BlocklyShowFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_blockly_list;
    }
}
