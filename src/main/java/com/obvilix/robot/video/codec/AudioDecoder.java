/*
 * Marker for audio decoders that adds nothing to IDecoder; CodecFactory returns AacHardDecoder for
 * it.
 */
package com.obvilix.robot.video.codec;

public interface AudioDecoder extends IDecoder {
}
