/*
 * The three replies pair with the query, update and delete request actions in Constants.
 */
package com.obvilix.robot.net;

/**
 * 机器人回复的事件；name() 即回复广播的 action
 */
public enum Event {
    blocklyQueryList,
    blocklyUpdateList,
    blocklyDelList
}
