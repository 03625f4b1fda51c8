/*
 * Installs static Robolectric shadow state, so install must run before the code under test opens
 * any codec, camera or AudioRecord. Unlike a real MediaCodec, each codec here transforms every
 * buffer by a fixed rule, and the AAC pair only copies bytes, so its output is not AAC.
 */
package com.obvilix.robot.stubs;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stands in for the device's media hardware, which a Robolectric test does not have: the H.264
 * and AAC codecs behind MediaCodec, the cameras and the microphone. It sets up Robolectric's
 * ShadowMediaCodec / ShadowMediaCodecList, ShadowCamera and ShadowAudioRecord:
 * - the AVC encoder turns each raw frame into Annex-B SPS, PPS and one IDR slice of SLICE_LENGTH
 *   bytes (the slice carries the frame's first bytes, top bit set so no start code appears);
 * - the AVC decoder keeps every unit it is given in videoDecoderInput;
 * - the AAC encoder and decoder keep the bytes they are given;
 * - camera 0 faces back, camera 1 front;
 * - the microphone gives 16-bit samples of the level set by setMicrophoneLevel, MIC_READ bytes a
 *   read, at the pace of 44.1 kHz mono.
 */
public final class MediaDevices {
    public static final byte[] SPS = {0x67, 0x42, (byte) 0x80, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xc4};
    public static final byte[] PPS = {0x68, (byte) 0xce, 0x06, (byte) 0xe2};
    public static final int SLICE_LENGTH = 2500;
    public static final int MIC_READ = 1000;
    public static final BlockingQueue<byte[]> videoDecoderInput = new LinkedBlockingQueue<>();

    private static volatile short micLevel;

    private MediaDevices() {
    }

    /** Call in each test's setup: Robolectric resets the shadows between tests. */
    public static void install() {
        videoDecoderInput.clear();
        micLevel = 0;
        addCodec("avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addCodec("avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        addCodec("aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true);
        addCodec("aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        int frame = 640 * 480 * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frame, 2 * SLICE_LENGTH, MediaDevices::encodeFrame));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 16, (in, out) -> {
                    byte[] unit = new byte[in.remaining()];
                    in.get(unit);
                    videoDecoderInput.add(unit);
                }));
        ShadowMediaCodec.CodecConfig aac = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, aac);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, aac);

        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Ignores the blocking flag: a read returns at most MIC_READ bytes, made even,
                // whereas a real blocking AudioRecord read fills the whole request. A size of 4096
                // gives 1000 bytes, 500 samples and an 11 ms sleep.
                int length = Math.min(size, MIC_READ) & ~1;
                short level = micLevel;
                for (int i = 0; i < length; i += 2) {
                    data[offset + i] = (byte) level;
                    data[offset + i + 1] = (byte) (level >> 8);
                }
                try {
                    Thread.sleep(length / 2 * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return length;
            }
        });
    }

    /** The value of every sample the microphone gives from now on. */
    public static void setMicrophoneLevel(short level) {
        micLevel = level;
    }

    /** What the encoder makes of a frame whose bytes start with the given ones. */
    public static byte[] sliceOf(byte[] frame) {
        byte[] slice = new byte[SLICE_LENGTH];
        slice[0] = 0x65;
        for (int i = 1; i < SLICE_LENGTH; i++) {
            slice[i] = (byte) (frame[i - 1] | 0x80);
        }
        return slice;
    }

    private static void encodeFrame(ByteBuffer in, ByteBuffer out) {
        byte[] head = new byte[SLICE_LENGTH - 1];
        in.get(head);
        byte[] startCode = {0, 0, 0, 1};
        out.put(startCode).put(SPS).put(startCode).put(PPS).put(startCode).put(sliceOf(head));
    }

    private static void addCodec(String name, String mime, boolean encoder) {
        MediaFormat format = mime.startsWith("video")
                ? MediaFormat.createVideoFormat(mime, 640, 480)
                : MediaFormat.createAudioFormat(mime, 44100, 1);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(encoder)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
        if (mime.startsWith("video")) {
            caps.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(encoder).setCapabilities(caps.build()).build());
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
