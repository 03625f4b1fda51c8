/*
 * Exercises BlocklyListActivity under Robolectric, with RobotStandIn registered on the application
 * to hold the programs and answer the activity's requests; setRet and setAnswer change those
 * answers. Three programs with distinct creation and update times make each sort order checkable
 * by name alone. Tests read the shown list through getShowBlocklyList and reach rows by forcing a
 * layout of the fragment's RecyclerView. They drive popups and dialogs by clicking views, then
 * idle the main looper so replies are handled. The static sort and fragment types in Constants
 * outlive an activity, so setUp puts them back to 0 before each test.
 */
package com.obvilix.robot.blockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvilix.robot.R;
import com.obvilix.robot.activity.GuideActivity;
import com.obvilix.robot.stubs.RobotStandIn;
import com.obvilix.robot.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlocklyListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RobotStandIn robot;

    @Before
    public void setUp() {
        Constants.sortType = 0;
        Constants.fragmentType = 0;
        robot = RobotStandIn.register(app);
    }

    /** 香蕉 newest created, 苹果 newest updated, 橙子 (chengzi) first by pinyin. */
    private void addFruits() {
        // After the name come creation time, update time and content.
        robot.add("香蕉", 3000, 1000, "<xml>banana</xml>");
        robot.add("苹果", 1000, 3000, "<xml>apple</xml>");
        robot.add("橙子", 2000, 2000, "<xml>orange</xml>");
    }

    /**
     * The battery extra 42 is what the add test expects to be passed on; idling lets the first
     * query's reply be handled.
     */
    private BlocklyListActivity start() {
        BlocklyListActivity activity = Robolectric.buildActivity(BlocklyListActivity.class,
                new Intent(app, BlocklyListActivity.class).putExtra("battery", 42)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void guideButtonOpensTheBlockList() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.guide_blockly).performClick();
        assertEquals(BlocklyListActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Default order is newest created first: 香蕉 3000, 橙子 2000, 苹果 1000.
     */
    @Test
    public void queryFillsTheListNewestCreatedFirstAndPullRefreshes() throws Exception {
        addFruits();
        BlocklyListActivity activity = start();
        assertEquals(Arrays.asList("香蕉", "橙子", "苹果"), names(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.blockly_list_layout_empty).getVisibility());
        RecyclerView recycler = recycler(activity, 0);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("香蕉", ((TextView) row(recycler, 0).findViewById(R.id.block_list_item_name)).getText());

        robot.add("葡萄", 4000, 4000, "");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.blockly_list_swiperefresh);
        // SwipeRefreshLayout offers no public way to fire its listener without a touch gesture, so
        // the private mListener is read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The indicator stays on until the reply is handled on the next idle.
        assertTrue(refresh.isRefreshing());
        ShadowLooper.idleMainLooper();
        assertFalse(refresh.isRefreshing());
        assertEquals("葡萄", names(activity).get(0));
        // Each reply cancels the timeout.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * With no programs, the empty layout shows. Each start makes a new activity: ret 1 gets the
     * failure toast at once. With no answer at all, the latest toast after 9 s is still that
     * earlier one, and the timeout toast appears at the 10 s mark.
     */
    @Test
    public void emptyFailedAndMissingRepliesTellTheUser() {
        BlocklyListActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blockly_list_layout_empty).getVisibility());

        robot.setRet(1);
        start();
        assertEquals("获取编程列表失败", ShadowToast.getTextOfLatestToast());

        robot.setAnswer(false);
        start();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals("获取编程列表失败", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("获取编程列表已超时", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opening the sort popup flips the arrow to drop_up; choosing closes it and flips it back. By
     * update time the order is 苹果 3000, 橙子 2000, 香蕉 1000; by name the pinyin chengzi, pingguo,
     * xiangjiao gives 橙子, 苹果, 香蕉.
     */
    @Test
    public void sortsByUpdateTimeAndByPinyinName() {
        addFruits();
        BlocklyListActivity activity = start();
        ImageView drop = (ImageView) activity.findViewById(R.id.blockly_list_iv_drop);
        TextView order = (TextView) activity.findViewById(R.id.blockly_list_tv_order);

        PopupWindow popup = openPopup(activity.findViewById(R.id.blockly_list_layout_sort));
        assertEquals(R.drawable.blockly_list_drop_up, shadowOf(drop.getDrawable()).getCreatedFromResId());
        popup.getContentView().findViewById(R.id.block_list_sort_update).performClick();
        assertEquals(Arrays.asList("苹果", "橙子", "香蕉"), names(activity));
        assertEquals("按更新时间排序", order.getText().toString());
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.blockly_list_drop_down, shadowOf(drop.getDrawable()).getCreatedFromResId());

        openPopup(activity.findViewById(R.id.blockly_list_layout_sort)).getContentView()
                .findViewById(R.id.block_list_sort_title).performClick();
        assertEquals(Arrays.asList("橙子", "苹果", "香蕉"), names(activity));
        assertEquals("按文件名排序", order.getText().toString());
    }

    /**
     * Only 苹果 contains 果. A single space counts as an empty query: it hides the field, shows the
     * search button again and restores all three.
     */
    @Test
    public void searchFiltersByNameAndAnEmptyQueryLeavesSearch() {
        addFruits();
        BlocklyListActivity activity = start();
        View search = activity.findViewById(R.id.blockly_list_search);
        EditText edit = (EditText) activity.findViewById(R.id.blockly_list_edt);
        search.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("果");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("苹果"), names(activity));

        edit.setText(" ");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(3, names(activity).size());
    }

    /**
     * Each attempt renames row 0. An empty name, 11 characters (one past the limit of 10) and an
     * existing name are refused with toasts; 草莓 then replaces 香蕉 and keeps its place, since the
     * order is still by creation.
     */
    @Test
    public void renameRefusesBadNamesAndReloadsAfterTheRobotRenames() {
        addFruits();
        BlocklyListActivity activity = start();
        rename(activity, "");
        assertEquals("名称不能为空!", ShadowToast.getTextOfLatestToast());
        rename(activity, "12345678901");
        assertEquals("名称最长10个字符!", ShadowToast.getTextOfLatestToast());
        rename(activity, "苹果");
        assertEquals("该项目名称已存在!", ShadowToast.getTextOfLatestToast());
        rename(activity, "草莓");
        assertEquals(Arrays.asList("草莓", "橙子", "苹果"), names(activity));
        // The new update time makes it the newest by update time.
        assertTrue(3000 < Long.parseLong(activity.getShowBlocklyList().get(0).getUpdateTime()));

        // ret 2 makes the rename fail, leaving the list unchanged.
        robot.setRet(2);
        rename(activity, "西瓜");
        assertEquals("重命名编程失败!", ShadowToast.getTextOfLatestToast());
        assertEquals("草莓", names(activity).get(0));
    }

    /**
     * Row 1 in creation order is 橙子; no text is typed into the confirmation.
     */
    @Test
    public void deletesOneFromTheItemMenu() {
        addFruits();
        BlocklyListActivity activity = start();
        openPopup(row(recycler(activity, 0), 1).findViewById(R.id.block_list_item_operate))
                .getContentView().findViewById(R.id.block_list_operate_del).performClick();
        confirm(null);
        assertEquals(Arrays.asList("香蕉", "苹果"), names(activity));
    }

    /**
     * The header check box enters multi-select and shows the delete icon, which refuses with a
     * toast while nothing is checked. Rows 0 and 2 (香蕉, 苹果) are then deleted, and afterwards the
     * mode ends: the icon and the rows' check boxes are gone.
     */
    @Test
    public void multiSelectDeletesTheCheckedOnesAndWantsOneChecked() {
        addFruits();
        BlocklyListActivity activity = start();
        View delete = activity.findViewById(R.id.blockly_list_iv_del);
        activity.findViewById(R.id.blockly_list_cb).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals("请选择要删除的编程", ShadowToast.getTextOfLatestToast());

        RecyclerView recycler = recycler(activity, 0);
        row(recycler, 0).findViewById(R.id.block_list_item_cb).performClick();
        row(recycler, 2).findViewById(R.id.block_list_item_cb).performClick();
        delete.performClick();
        confirm(null);
        assertEquals(Arrays.asList("橙子"), names(activity));
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(View.GONE, row(recycler, 0).findViewById(R.id.block_list_item_cb).getVisibility());
    }

    /**
     * Each click swaps which fragment is visible and the button's icon; the grid fragment shows
     * the same three items with a GridLayoutManager.
     */
    @Test
    public void switchesBetweenListAndGrid() {
        addFruits();
        BlocklyListActivity activity = start();
        ImageView change = (ImageView) activity.findViewById(R.id.blockly_list_ibtn_change_fragment);
        change.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.blockly_list_show_grid, shadowOf(change.getDrawable()).getCreatedFromResId());
        RecyclerView grid = recycler(activity, 1);
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertFalse(fragment(activity, 0).isVisible());

        change.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.blockly_list_show_linear, shadowOf(change.getDrawable()).getCreatedFromResId());
        assertTrue(fragment(activity, 0).isVisible());
        assertFalse(fragment(activity, 1).isVisible());
    }

    /**
     * Add opens BlocklyControlActivity for a result with a blank bean (no name, id 0), the full
     * list of three and the battery level. Returning, even with RESULT_CANCELED, reloads the list,
     * so 葡萄 (created 4000) comes first and 香蕉 moves to row 1; clicking that row opens the editor
     * on its name and content.
     */
    @Test
    public void addAndEditOpenTheEditorAndItsReturnReloads() {
        addFruits();
        BlocklyListActivity activity = start();
        activity.findViewById(R.id.blockly_list_itbn_add).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BlocklyControlActivity.class.getName(), add.getComponent().getClassName());
        BlocklyBean empty = (BlocklyBean) add.getSerializableExtra("blocklyBean");
        assertNull(empty.getBlocklyName());
        assertEquals(0, empty.getId());
        assertEquals(3, ((List<?>) add.getSerializableExtra("totalList")).size());
        assertEquals(42, add.getIntExtra("battery", 0));

        robot.add("葡萄", 4000, 4000, "");
        shadowOf(activity).receiveResult(add, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("葡萄", names(activity).get(0));

        row(recycler(activity, 0), 1).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        BlocklyControlActivity editor = Robolectric.buildActivity(BlocklyControlActivity.class, edit).setup().get();
        assertEquals("香蕉", ((TextView) editor.findViewById(R.id.blockly_control_name)).getText());
        assertEquals("<xml>banana</xml>",
                ((TextView) editor.findViewById(R.id.blockly_control_content)).getText().toString());
    }

    /**
     * Opens row 0's operate popup, picks edit and confirms with the given name.
     */
    private void rename(BlocklyListActivity activity, String name) {
        openPopup(row(recycler(activity, 0), 0).findViewById(R.id.block_list_item_operate))
                .getContentView().findViewById(R.id.block_list_operate_edit).performClick();
        confirm(name);
    }

    /** Types the text (if any) into the latest dialog and presses its positive button. */
    private static void confirm(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null text presses OK without typing, as the delete confirmation needs; otherwise the
        // first EditText anywhere in the dialog gets the text.
        if (text != null) findEditText(dialog.getWindow().getDecorView()).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first with children in order; returns the first EditText found, or null when the tree
     * has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Takes the latest popup the application has shown, so it must be the one this click just
     * opened.
     */
    private PopupWindow openPopup(View anchor) {
        anchor.performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getLatestPopupWindow();
    }

    /**
     * Reads the activity's list model rather than the rows, so it reflects sorting, filtering and
     * deletion even for rows not laid out.
     */
    private static List<String> names(BlocklyListActivity activity) {
        List<String> names = new ArrayList<>();
        for (BlocklyBean bean : activity.getShowBlocklyList()) names.add(bean.getBlocklyName());
        return names;
    }

    /** 0: the list fragment, 1: the grid fragment. */
    private static Fragment fragment(BlocklyListActivity activity, int type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Type 0 matches a BlocklyListFragment; any other type matches the first fragment that
            // is not one, which the tests take to be the grid.
            if ((type == 0) == (f instanceof BlocklyListFragment)) return f;
        }
        return null;
    }

    private static RecyclerView recycler(BlocklyListActivity activity, int type) {
        // The fragment's root view is cast as the RecyclerView itself.
        return (RecyclerView) fragment(activity, type).getView();
    }

    /**
     * Measures and lays the list out at 480 by 800 so view holders are bound; without a layout,
     * findViewHolderForAdapterPosition returns null and reading itemView would throw.
     */
    private static View row(RecyclerView recycler, int position) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
