/*
 * Friend request aimed at the user given by numberType and number.
 */
package com.obvilix.robot.video.command;

public class FriendAddRequest extends NumberRequest {
}
