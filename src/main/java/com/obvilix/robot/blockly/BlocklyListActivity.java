/*
 * Shows the robot's saved Blockly programs in a list or grid fragment and lets the user search,
 * sort, rename, delete and open them. Query, rename and delete requests are all built by
 * sendBlocklyData and sent as package-local broadcasts. Replies come back as broadcasts to
 * blocklyRspReciver, which hands them to doQuery, doUpdate or doDel; the last two reload the whole
 * list on success. totalList holds the last queried programs and showList the filtered, sorted
 * subset that the fragments read, and notifyBlockList must rebuild showList after any change to
 * totalList, the search text or the sort order. View mode and sort order live in static Constants
 * fields, so every instance of this screen shares them.
 */
package com.obvilix.robot.blockly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvilix.robot.R;
import com.obvilix.robot.huanxin.DemoApplication;
import com.obvilix.robot.net.Event;
import com.obvilix.robot.utils.BroadcastReceiverRegister;
import com.obvilix.robot.utils.Constants;
import com.obvilix.robot.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONException;
import org.json.JSONObject;

public class BlocklyListActivity extends AppCompatActivity {
    private static final String TAG = "Blockly";
    private ImageButton ibtnChangeFragment;
    private BlocklyListFragment listFragment;
    private BlocklyGridFragment gridFragment;
    private CustomSwipeToRefresh refreshLayout;
    private LinearLayout layoutSort;
    private ImageView ivDrop;
    private TextView tvSort;
    private PopupWindow popupWindow;
    /**
     * Filtered and sorted copy of totalList that the fragments display; every position handed to
     * recycleItemClick, the popups and the dialogs indexes into this list, so those positions only
     * hold until notifyBlockList rebuilds it.
     */
    private ArrayList<BlocklyBean> showList = new ArrayList<>();
    /**
     * Full result of the last successful query, cleared and refilled in doQuery and passed whole
     * to BlocklyControlActivity when a program is opened or created.
     */
    private ArrayList<BlocklyBean> totalList = new ArrayList<>();
    /**
     * Created on the main thread in onCreate and used only to schedule and cancel timeoutRunnable.
     */
    private Handler handler;
    private EditText etSerach;
    /**
     * True while the search box is shown; it makes notifyBlockList filter totalList by the box's
     * text.
     */
    private boolean isSearch = false;
    /**
     * Mirrors the checkbox and is read by the fragments through isMultityCheck(); it is reset when
     * a delete reply arrives or a query returns no programs.
     */
    private boolean isMultityCheck = false;
    private CheckBox checkBox;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockly_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setSupportActionBar((Toolbar) findViewById(R.id.blockly_toolbar));
        ibtnChangeFragment = (ImageButton) findViewById(R.id.blockly_list_ibtn_change_fragment);
        refreshLayout = (CustomSwipeToRefresh) findViewById(R.id.blockly_list_swiperefresh);
        layoutSort = (LinearLayout) findViewById(R.id.blockly_list_layout_sort);
        ivDrop = (ImageView) findViewById(R.id.blockly_list_iv_drop);
        tvSort = (TextView) findViewById(R.id.blockly_list_tv_order);
        listFragment = new BlocklyListFragment();
        gridFragment = new BlocklyGridFragment();
        handler = new Handler();
        findViewById(R.id.blockly_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlocklyListActivity.this.onBackPressed();
            }
        });
        // Creating a program opens the editor with an empty bean under request code 100;
        // onActivityResult reloads the list whatever the editor returns.
        findViewById(R.id.blockly_list_itbn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BlocklyListActivity.this,BlocklyControlActivity.class);
                intent.putExtra("blocklyBean",new BlocklyBean());
                intent.putExtra("totalList",totalList);
                intent.putExtra("isShowExitTTS",true);
                intent.putExtra("isShowEnterTTS",true);
                intent.putExtra("battery", getIntent().getIntExtra("battery", 0));
                startActivityForResult(intent,100);
            }
        });
        // Pull-to-refresh passes true so the spinner stays until a reply or the timeout clears it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBlocklyList(true);
            }
        });
        // A second tap while the sort popup is open dismisses it, and the dismiss listener set in
        // showSortPopup flips the arrow back down.
        layoutSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    ivDrop.setImageResource(R.drawable.blockly_list_drop_up);
                    showSortPopup(layoutSort);
                }
            }
        });
        ibtnChangeFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 0 (list) and 1 (grid).
                Constants.fragmentType = 1 - Constants.fragmentType;
                changeFragment();
            }
        });
        checkBox = (CheckBox) findViewById(R.id.blockly_list_cb);
        // Besides showing or hiding the delete icon, the list is rebuilt so the visible fragment
        // redraws its rows in or out of selection mode.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BlocklyListActivity.this.isMultityCheck = isChecked;
                if(isMultityCheck) findViewById(R.id.blockly_list_iv_del).setVisibility(View.VISIBLE);
                else findViewById(R.id.blockly_list_iv_del).setVisibility(View.GONE);
                notifyBlockList();
            }
        });
        findViewById(R.id.blockly_list_iv_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multityClickDel();
            }
        });
        etSerach = (EditText) findViewById(R.id.blockly_list_edt);
        findViewById(R.id.blockly_list_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search only opens when there is something to search; with an empty totalList the
                // tap does nothing.
                if (totalList.size() <= 0) return;
                findViewById(R.id.blockly_list_search).setVisibility(View.GONE);
                isSearch = true;
                etSerach.setVisibility(View.VISIBLE);
                // The box must be focusable and focused before showSoftInput, otherwise the
                // keyboard is not attached to it.
                etSerach.setFocusable(true);
                etSerach.setFocusableInTouchMode(true);
                etSerach.requestFocus();
                InputMethodManager imm = (InputMethodManager) etSerach.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etSerach, 0);
            }
        });
        etSerach.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, blank text closes search and brings back the search button; the list is
                // rebuilt either way, so non-blank text filters and blank text shows everything.
                // Returning false lets the TextView run its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(v.getText().toString().trim())) {
                        findViewById(R.id.blockly_list_search).setVisibility(View.VISIBLE);
                        etSerach.setVisibility(View.GONE);
                        isSearch = false;
                    }
                    notifyBlockList();
                }
                return false;
            }
        });
        // Registered before the first load so the initial query reply is caught; onDestroy
        // unregisters it.
        BroadcastReceiverRegister.reg(this, new String[]{Event.blocklyQueryList.name(),
                Event.blocklyUpdateList.name(), Event.blocklyDelList.name()}, blocklyRspReciver);
        // Restores the label for the sort order kept in Constants; a value outside 0 to 2 leaves
        // the layout's own text.
        if (Constants.sortType == 0) tvSort.setText("按创建时间排序");
        else if (Constants.sortType == 1) tvSort.setText("按更新时间排序");
        else if (Constants.sortType == 2) tvSort.setText("按文件名排序");
        // The fragment is attached before the first query so the reply has a fragment to notify.
        changeFragment();
        ((DemoApplication) getApplication()).addActivity(this);
        loadBlocklyList(false);
    }

    /**
     * Collects the showList positions of checked items.
     */
    private void multityClickDel() {
        // For example, with rows 0 and 2 of showList checked this builds [0, 2], which
        // showDelDialog later turns into ids.
        ArrayList<Integer> integerArrayList = new ArrayList<>();
        for (int i = 0; i < showList.size(); i++) {
            if (showList.get(i).isCheck()) integerArrayList.add(i);
        }
        // With nothing checked a toast is shown and no dialog opens.
        if (integerArrayList.size() <= 0) {
            Toast.makeText(this, "请选择要删除的编程", Toast.LENGTH_SHORT).show();
            return;
        }
        showDelDialog(integerArrayList);
    }

    /**
     * The single popupWindow is shared with showOperatePopup, so its content and dismiss listener
     * are replaced on every call. While it is open the window is dimmed to 0.6 alpha, and
     * dismissing restores full alpha and the down arrow.
     */
    private void showSortPopup(View view) {
        LinearLayout viewOrderType = (LinearLayout) LayoutInflater.from(this).
                inflate(R.layout.layout_popup_blockly_list_sort, null);
        if (popupWindow == null) popupWindow = new PopupWindow(viewOrderType);
        else popupWindow.setContentView(viewOrderType);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background lets outside touches and Back dismiss the popup on older platform
        // versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        final TextView tvCreateTime = (TextView) viewOrderType.findViewById(R.id.block_list_sort_create);
        final TextView tvUpdateTime = (TextView) viewOrderType.findViewById(R.id.block_list_sort_update);
        final TextView tvName = (TextView) viewOrderType.findViewById(R.id.block_list_sort_title);
        // Each option stores its sort code in Constants.sortType (0 creation time, 1 update time,
        // 2 name), rebuilds the list, closes the popup and updates the label.
        tvCreateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.sortType = 0;
                notifyBlockList();
                popupWindow.dismiss();
                tvSort.setText("按创建时间排序");
            }
        });
        tvUpdateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.sortType = 1;
                notifyBlockList();
                popupWindow.dismiss();
                tvSort.setText("按更新时间排序");
            }
        });
        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.sortType = 2;
                notifyBlockList();
                popupWindow.dismiss();
                tvSort.setText("按文件名排序");
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivDrop.setImageResource(R.drawable.blockly_list_drop_down);
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        popupWindow.showAsDropDown(view, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
    }

    /**
     * Popup with edit and delete actions for one row; position is the row's index in showList,
     * taken when the operate icon was tapped.
     */
    private void showOperatePopup(View view, final int position) {
        LinearLayout viewOperate = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.layout_popup_blockly_list_operate, null);
        if (popupWindow == null) popupWindow = new PopupWindow(viewOperate);
        else popupWindow.setContentView(viewOperate);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        TextView tvEdit = (TextView) viewOperate.findViewById(R.id.block_list_operate_edit);
        TextView tvDel = (TextView) viewOperate.findViewById(R.id.block_list_operate_del);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Edit means rename: the popup closes and the name dialog opens for the same row.
                showSaveDialog(position);
            }
        });
        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // A single delete reuses the multi-delete dialog with a one-element position list.
                ArrayList<Integer> integerArrayList = new ArrayList<>();
                integerArrayList.add(position);
                showDelDialog(integerArrayList);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        // The density is truncated to an int, so at density 3 the list-mode offset is -198 px both
        // ways, and at density 2.75 it becomes 2, giving -132 px; grid mode uses fixed pixel
        // offsets.
        int density = (int) getResources().getDisplayMetrics().density;
        // Clipping is off so the popup may extend past the screen edge when shifted left and up.
        popupWindow.setClippingEnabled(false);
        if (Constants.fragmentType == 0) {
            popupWindow.showAsDropDown(view, -66 * density, -66 * density);
        } else popupWindow.showAsDropDown(view, -33 , -17);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
    }

    // Navigation bar height from system resources, 0 if the bar config is not present
    public static int getVirtualBarHeight(Context context){
        // getIdentifier returns 0 when the platform defines no such resource, so this branch runs
        // whenever the flag resource exists, whatever its value.
        if (context.getResources().getIdentifier("config_showNavigationBar", "bool", "android") != 0) {
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }


    /**
     * The first switch to a mode adds that fragment to the frame; later switches only hide and
     * show and call notifyShow, so the fragment that was already there redraws from showList.
     */
    private void changeFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (Constants.fragmentType == 0) {
            ibtnChangeFragment.setImageResource(R.drawable.blockly_list_show_linear);
            if (!listFragment.isAdded()) {
                transaction.hide(gridFragment).add(R.id.blockly_list_frame, listFragment)
                        .show(listFragment).commit();
            } else {
                transaction.hide(gridFragment).show(listFragment).commit();
                listFragment.notifyShow();
            }
        } else if (Constants.fragmentType == 1) {
            ibtnChangeFragment.setImageResource(R.drawable.blockly_list_show_grid);
            if (!gridFragment.isAdded()) {
                transaction.hide(listFragment).add(R.id.blockly_list_frame, gridFragment)
                        .show(gridFragment).commit();
            } else {
                transaction.hide(listFragment).show(gridFragment).commit();
                gridFragment.notifyShow();
            }
        }
    }

    /**
     * Called by the fragments with the tapped view and its showList position: the operate icon
     * opens the edit/delete popup, and any other view opens the editor on that program.
     */
    public void recycleItemClick(View view, int position) {
        if (view.getId() == R.id.block_list_item_operate) {
            showOperatePopup(view, position);
        } else {
            Intent intent = new Intent(this,BlocklyControlActivity.class);
            intent.putExtra("blocklyBean",showList.get(position));
            intent.putExtra("totalList",totalList);
            intent.putExtra("isShowExitTTS",true);
            intent.putExtra("isShowEnterTTS",true);
            intent.putExtra("battery", getIntent().getIntExtra("battery", 0));
            startActivityForResult(intent,100);
        }
    }

    /**
     * The name is trimmed and must be non-empty, at most 10 characters and unused by any other
     * program before saveBlockly runs; for example "  abc  " is checked and saved as "abc".
     */
    private void showSaveDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("重命名");
        builder.setMessage("请输入名称");
        final EditText editText = new EditText(this);
        editText.setText(showList.get(position).getBlocklyName());
        builder.setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(BlocklyListActivity.this, "名称不能为空!", Toast.LENGTH_SHORT).show();
                } else if (name.length() > 10) {
                    Toast.makeText(BlocklyListActivity.this, "名称最长10个字符!", Toast.LENGTH_SHORT).show();
                } else if (existName(name, position)) {
                    Toast.makeText(BlocklyListActivity.this, "该项目名称已存在!", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    saveBlockly(name,position);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Scans totalList rather than showList, so programs hidden by the search still count. The
     * program at position is skipped by id, so keeping its current name is not a clash.
     */
    private boolean existName(String name,int position) {
        for (BlocklyBean blocklyBean : totalList) {
            if (name.equals(blocklyBean.getBlocklyName())&&blocklyBean.getId()!=showList.get(position).getId()) return true;
        }
        return false;
    }

    /**
     * Sends a fresh bean that keeps the id, creation time and content and stamps the update time
     * as the current epoch milliseconds in a string; the reply goes to doUpdate, which reloads on
     * success.
     */
    private void saveBlockly(String name,int position) {
        BlocklyBean blocklyBean = new BlocklyBean();
        blocklyBean.setId(showList.get(position).getId());
        blocklyBean.setBlocklyName(name);
        blocklyBean.setCreateTime(showList.get(position).getCreateTime());
        blocklyBean.setUpdateTime(String.valueOf(System.currentTimeMillis()));
        blocklyBean.setContent(showList.get(position).getContent());
        sendBlocklyData("blockly_update_list",new Gson().toJson(blocklyBean),
                Constants.BLOCKLY_ACTION_UPDATE_LIST_REQ,false);
    }

    /**
     * Positions are turned into ids only when the user confirms, and they are sent as a JSON array
     * of ids, for example [3,7] for two programs.
     */
    private void showDelDialog(final ArrayList<Integer> positionList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除编程");
        builder.setMessage("确认删除编程?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<Integer> idIntegerList = new ArrayList<>();
                for (int i = 0; i < positionList.size(); i++) {
                    idIntegerList.add(showList.get(positionList.get(i)).getId());
                }
                String data = new Gson().toJson(idIntegerList);
                sendBlocklyData("blockly_del_list", data, Constants.BLOCKLY_ACTION_DEL_LIST_REQ, false);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Each branch stops the spinner and cancels the pending timeout before handling the reply's
     * "data" JSON.
     */
    private BroadcastReceiver blocklyRspReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Event.blocklyQueryList.name().equals(action)) {
                doQuery(intent.getStringExtra("data"));
                refreshLayout.setRefreshing(false);
                handler.removeCallbacks(timeoutRunnable);
            } else if (Event.blocklyUpdateList.name().equals(action)) {
                refreshLayout.setRefreshing(false);
                handler.removeCallbacks(timeoutRunnable);
                doUpdate(intent.getStringExtra("data"));
            } else if (Event.blocklyDelList.name().equals(action)) {
                refreshLayout.setRefreshing(false);
                handler.removeCallbacks(timeoutRunnable);
                isMultityCheck = false;
                // Unchecking the box also fires its listener, which hides the delete icon and
                // rebuilds showList before the reload starts.
                checkBox.setChecked(false);
                findViewById(R.id.blockly_list_iv_del).setVisibility(View.GONE);
                doDel(intent.getStringExtra("data"));
            }
        }
    };

    /**
     * A reply of {"ret":0} triggers a reload, any other ret shows a failure toast, and malformed
     * JSON or a missing ret is only logged.
     */
    private void doDel(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int ret = jsonObject.getInt("ret");
            if (ret == 0) {
                loadBlocklyList(false);
            } else {
                Toast.makeText(this,"删除编程失败!",Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reply format as doDel; on success the reload picks up the new name and update time.
     */
    private void doUpdate(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int ret = jsonObject.getInt("ret");
            if (ret == 0) {
                loadBlocklyList(false);
            } else {
                Toast.makeText(this,"重命名编程失败!",Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On ret 0 the "data" field holds a JSON array string of beans, which replaces totalList
     * entirely; a non-zero ret leaves the old list on screen.
     */
    private void doQuery(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int ret = jsonObject.getInt("ret");
            if (ret == 0) {
                Gson gson = new Gson();
                List<BlocklyBean> blocklyBeanList = gson.fromJson(jsonObject.getString("data"),
                        new TypeToken<List<BlocklyBean>>() {}.getType());
                totalList.clear();
                // A null or empty result also turns selection mode off, since there is nothing
                // left to select.
                if (blocklyBeanList != null && blocklyBeanList.size() > 0) {
                    totalList.addAll(blocklyBeanList);
                } else {
                    isMultityCheck = false;
                    checkBox.setChecked(false);
                    findViewById(R.id.blockly_list_iv_del).setVisibility(View.GONE);
                }
                notifyBlockList();
            } else {
                Toast.makeText(this,"获取编程列表失败",Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries carry an empty data string; showRefresh only decides whether the spinner shows while
     * waiting.
     */
    private void loadBlocklyList(boolean showRefresh) {
        sendBlocklyData("blockly_query_list","",Constants.BLOCKLY_ACTION_QUERY_LIST_REQ,showRefresh);
    }

    /**
     * Search is a case-sensitive substring match on the trimmed box text, so "ab" matches "cab".
     * Collections.sort is stable, so items that compare equal keep their totalList order.
     */
    private void notifyBlockList() {
        showList.clear();
        if (isSearch) {
            String name = etSerach.getText().toString().trim();
            for (BlocklyBean blocklyBean : totalList) {
                if (blocklyBean.getBlocklyName().contains(name)) showList.add(blocklyBean);
            }
        } else showList.addAll(totalList);
        // Time orders are newest first.
        Collections.sort(showList, new Comparator<BlocklyBean>() {
            @Override
            public int compare(BlocklyBean bean1, BlocklyBean bean2) {
                if (Constants.sortType == 0) {
                    // Times are epoch milliseconds stored as strings (saveBlockly writes them with
                    // String.valueOf), so they are parsed to long before comparing.
                    long l1 = Long.valueOf(bean1.getCreateTime());
                    long l2 = Long.valueOf(bean2.getCreateTime());
                    if (l1 > l2) return -1;
                    else if (l1 < l2) return 1;
                } else if (Constants.sortType == 1) {
                    long l1 = Long.valueOf(bean1.getUpdateTime());
                    long l2 = Long.valueOf(bean2.getUpdateTime());
                    if (l1 > l2) return -1;
                    else if (l1 < l2) return 1;
                } else if (Constants.sortType == 2) {
                    // Names are compared by their lowercase, toneless pinyin joined with no
                    // separator, so ordering follows the spelled sound rather than character
                    // codes; names that convert to the same string compare as equal.
                    return hanziToPinyin(bean1.getBlocklyName(),"").
                            compareTo(hanziToPinyin(bean2.getBlocklyName(),""));
                }
                return 0;
            }
        });
        // The empty-state layout shows when the filter or query leaves nothing to display.
        if (showList.size() > 0) findViewById(R.id.blockly_list_layout_empty).setVisibility(View.GONE);
        else findViewById(R.id.blockly_list_layout_empty).setVisibility(View.VISIBLE);
        // Only the visible fragment is notified; the hidden one catches up through notifyShow when
        // changeFragment shows it again.
        if (Constants.fragmentType == 0) listFragment.notifyShow();
        else if (Constants.fragmentType == 1) gridFragment.notifyShow();
    }

    /**
     * Read by the fragments to decide whether rows show selection checkboxes.
     */
    public boolean isMultityCheck() {
        return isMultityCheck;
    }

    /**
     * Converts Chinese characters to lowercase pinyin without tone marks; if the format is
     * rejected the exception is logged and "" is returned.
     */
    public String hanziToPinyin(String hanzi, String separator) {
        String pinyin = "";
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        try {
            pinyin = PinyinHelper.toHanyuPinyinString(hanzi, format, separator);
        } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
            badHanyuPinyinOutputFormatCombination.printStackTrace();
        }
        return pinyin;
    }

    /**
     * Returns the same list instance, not a copy, so the fragments see each rebuild made by
     * notifyBlockList.
     */
    public ArrayList<BlocklyBean> getShowBlocklyList() {
        return showList;
    }

    /**
     * Sends {"cmd":"/robot/push","command":{"cmd":cmd,"rid":robotid,"data":data}}.
     */
    private void sendBlocklyData(String cmd, String data, String action,boolean showRefresh) {
        try {
            refreshLayout.setRefreshing(showRefresh);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cmd", cmd);
            SharedPreferences sp = getSharedPreferences("Receipt", Context.MODE_PRIVATE);
            jsonObject.put("rid", sp.getString("robotid", null));
            jsonObject.put("data", data);
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("cmd", "/robot/push");
            jsonObject2.put("command", jsonObject);
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(getPackageName());
            intent.putExtra("data", jsonObject2.toString());
            sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted outside the try, so a timeout is armed even when building the JSON failed;
        // removeCallbacks in the receiver cancels every pending copy of timeoutRunnable.
        handler.postDelayed(timeoutRunnable,10000);
    }

    /**
     * Runs 10 seconds after a request when no reply has cancelled it, clearing the spinner and
     * showing a timeout toast.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setRefreshing(false);
            Toast.makeText(BlocklyListActivity.this, "获取编程列表已超时", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unRegisterReceiver(blocklyRspReciver,this);
        // Cancels any pending timeout so its toast cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        ((DemoApplication)getApplication()).removeActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadBlocklyList(false);
    }
}
