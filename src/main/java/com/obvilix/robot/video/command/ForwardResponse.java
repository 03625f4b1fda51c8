/*
 * Reply to a forward; it holds nothing beyond the inherited ret and cmd.
 */
package com.obvilix.robot.video.command;

public class ForwardResponse extends Response {
}
