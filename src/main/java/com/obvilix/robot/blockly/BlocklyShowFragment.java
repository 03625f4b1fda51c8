/*
 * Builds a full-size RecyclerView in code, taking the layout manager and item layout from the
 * subclass, and binds every row from the hosting BlocklyListActivity, which owns the list and the
 * multi-select flag. Check box changes go straight into the bean. Taps on a row or on its operate
 * button go back to the activity's recycleItemClick, and notifyShow rebinds all rows.
 */
package com.obvilix.robot.blockly;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obvilix.robot.R;
import com.obvilix.robot.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 列表与宫格两种显示的共同部分：RecyclerView 显示 BlocklyListActivity.getShowBlocklyList()
 */
public abstract class BlocklyShowFragment extends Fragment {

    private RecyclerView recyclerView;

    protected abstract RecyclerView.LayoutManager createLayoutManager(Context context);

    protected abstract int getItemLayout();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(createLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(new BlocklyAdapter());
        return recyclerView;
    }

    /**
     * 重新显示列表；界面尚未创建时不做任何事
     */
    public void notifyShow() {
        if (recyclerView != null) recyclerView.getAdapter().notifyDataSetChanged();
    }

    private class BlocklyAdapter extends RecyclerView.Adapter<BlocklyHolder> {

        @NonNull
        @Override
        public BlocklyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BlocklyHolder(LayoutInflater.from(parent.getContext())
                    .inflate(getItemLayout(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final BlocklyHolder holder, int position) {
            // The host must be a BlocklyListActivity; any other host throws ClassCastException on
            // bind.
            final BlocklyListActivity activity = (BlocklyListActivity) getActivity();
            final BlocklyBean bean = activity.getShowBlocklyList().get(position);
            holder.tvName.setText(bean.getBlocklyName());
            // 按创建时间排序时显示创建时间，否则显示更新时间
            String time = Constants.sortType == 0 ? bean.getCreateTime() : bean.getUpdateTime();
            // A null or non-numeric time makes Long.parseLong throw during binding; the date is
            // formatted in the device locale and time zone.
            holder.tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(Long.parseLong(time))));
            // The old listener is cleared first, or setChecked on a recycled holder would write
            // this row's state into the bean it showed before.
            holder.cbCheck.setOnCheckedChangeListener(null);
            holder.cbCheck.setChecked(bean.isCheck());
            // The state is restored even when the box is hidden, so a hidden box still matches its
            // bean.
            holder.cbCheck.setVisibility(activity.isMultityCheck() ? View.VISIBLE : View.GONE);
            holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bean.setCheck(isChecked);
                }
            });
            // One listener serves both the row and the operate button, so the activity tells them
            // apart by the view. The position is read at tap time because the bound one may be
            // stale.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.recycleItemClick(v, holder.getAdapterPosition());
                }
            };
            holder.itemView.setOnClickListener(clickListener);
            holder.ibtnOperate.setOnClickListener(clickListener);
        }

        @Override
        public int getItemCount() {
            BlocklyListActivity activity = (BlocklyListActivity) getActivity();
            // getActivity is null while the fragment is detached, so the count is 0 then instead
            // of failing.
            return activity == null ? 0 : activity.getShowBlocklyList().size();
        }
    }

    /**
     * Looks up the four views once per inflated item; both item layouts must define all four ids,
     * or binding hits a null view.
     */
    private static class BlocklyHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvTime;
        final View ibtnOperate;
        final CheckBox cbCheck;

        BlocklyHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.block_list_item_name);
            tvTime = (TextView) itemView.findViewById(R.id.block_list_item_time);
            ibtnOperate = itemView.findViewById(R.id.block_list_item_operate);
            cbCheck = (CheckBox) itemView.findViewById(R.id.block_list_item_cb);
        }
    }
}
