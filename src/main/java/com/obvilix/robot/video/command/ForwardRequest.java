package com.obvilix.robot.video.command;

/**
 * Relays its body to the other members of the room.
 */
public class ForwardRequest extends RoomRequest {
}
