package net.pellenix.soundtouch;

public interface PlayListener {
	/**
	 * Callback given each byte range AudioPlayer has just written for playback.
	 */
	public void onPlay(byte[] buffer, int offsetInBytes, int sizeInBytes);
}
