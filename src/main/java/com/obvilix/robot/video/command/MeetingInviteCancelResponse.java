/*
 * Reply to an invite cancel; it holds only the inherited ret and cmd.
 */
package com.obvilix.robot.video.command;

public class MeetingInviteCancelResponse extends Response {
}
