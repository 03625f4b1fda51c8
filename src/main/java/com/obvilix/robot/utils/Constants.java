/*
 * Shared settings and broadcast names. fragmentType and sortType are mutable process-wide statics,
 * and BlocklyShowFragment shows the create time only for sortType 0, and the update time for both
 * 1 and 2.
 */
package com.obvilix.robot.utils;

public class Constants {

    /** 编程列表的显示方式：0 列表，1 宫格 */
    public static int fragmentType = 0;
    /** 编程列表的排序：0 按创建时间，1 按更新时间，2 按文件名 */
    public static int sortType = 0;

    /** 发给机器人的编程请求广播 */
    public static final String BLOCKLY_ACTION_QUERY_LIST_REQ = "com.obvilix.robot.action.BLOCKLY_QUERY_LIST_REQ";
    public static final String BLOCKLY_ACTION_UPDATE_LIST_REQ = "com.obvilix.robot.action.BLOCKLY_UPDATE_LIST_REQ";
    public static final String BLOCKLY_ACTION_DEL_LIST_REQ = "com.obvilix.robot.action.BLOCKLY_DEL_LIST_REQ";
}
