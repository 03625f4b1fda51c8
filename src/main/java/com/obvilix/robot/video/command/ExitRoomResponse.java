/*
 * Reply to leaving a room; it holds nothing beyond the inherited ret and cmd.
 */
package com.obvilix.robot.video.command;

public class ExitRoomResponse extends Response {
}
