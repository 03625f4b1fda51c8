/*
 * Grid form of BlocklyShowFragment: it supplies a three-column GridLayoutManager and the grid item
 * layout, while data, binding and clicks stay in the base class.
 */
package com.obvilix.robot.blockly;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obvilix.robot.R;

/**
 * 编程宫格：一行三个编程
 */
public class BlocklyGridFragment extends BlocklyShowFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new GridLayoutManager(context, 3);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_blockly_grid;
    }
}
