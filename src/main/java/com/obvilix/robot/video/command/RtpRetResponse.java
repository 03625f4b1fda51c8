package com.obvilix.robot.video.command;

public class RtpRetResponse extends Response {
}
