/*
 * Adds the target user's role and id to the sender's own. Both have setters only and travel in the
 * JSON; numberType is left out while it is null.
 */
package com.obvilix.robot.video.command;

/**
 * A request aimed at another user: numberType is that user's role, number its id.
 */
public class NumberRequest extends UserRequest {
	private String numberType;
	private long number;

	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}

	public void setNumber(long number) {
		this.number = number;
	}
}
