package net.pellenix.soundtouch;

public interface ChangeListener {
	/**
	 * Callback that receives a byte buffer with an offset and sample count.
	 */
	public void onChanged(byte[] buffer, int offsetInShorts, int numSamples);
}
