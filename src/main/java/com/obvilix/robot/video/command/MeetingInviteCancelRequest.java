/*
 * Withdraws an invite sent to the user given by numberType and number.
 */
package com.obvilix.robot.video.command;

public class MeetingInviteCancelRequest extends NumberRequest {
}
