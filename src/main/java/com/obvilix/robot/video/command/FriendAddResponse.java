/*
 * Reply to a friend request; it holds only the inherited ret and cmd.
 */
package com.obvilix.robot.video.command;

public class FriendAddResponse extends Response {
}
