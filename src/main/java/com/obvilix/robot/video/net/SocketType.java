package com.obvilix.robot.video.net;

/**
 * Which side sets up the connection.
 */
public enum SocketType
{
  ACTIVE,  /* Active/Client Socket */
  
  PASSIVE  /* Passive/Server Socket */
}
