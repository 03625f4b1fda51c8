/*
 * Request to leave a room; it carries only the sender and room fields it inherits.
 */
package com.obvilix.robot.video.command;

public class ExitRoomRequest extends RoomRequest {
}
