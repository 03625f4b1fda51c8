/*
 * A DataPacket and not a Message, so it has no JSON part and Channel.send queues it like any raw
 * IData.
 */
package com.obvilix.robot.video.command;

/**
 * Heartbeat frame of the wire protocol: type byte 0 followed by 7 zero bytes.
 */
public class HeartRequest extends DataPacket {
	public HeartRequest() {
		super(8);
	}
}
