/*
 * Single callback that receives the file name of the handled picture.
 */
package com.obvilix.robot.video.av;

/**
 * Told when a picture taken by CameraDevice.takePicture has been handled.
 */
public interface TakePictureListener {
	public void onTakePictureFinished(String fileName);
}
