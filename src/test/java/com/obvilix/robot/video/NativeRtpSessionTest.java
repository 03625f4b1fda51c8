/*
 * Sends microphone audio through a meeting whose channel is an RtpSessionChannel and checks the
 * RTP datagrams that reach the server's UDP port. It also checks that the channel's local port is
 * released on close and that a failed open can be retried. setUp creates the server on free ports
 * and clears the YYDVideoServer singleton through reflection. Each test therefore gets a fresh
 * instance holding that server's UDP address, and tearDown stops the server.
 */
package com.obvilix.robot.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obvilix.robot.stubs.MediaDevices;
import com.obvilix.robot.stubs.VideoCallServer;
import com.obvilix.robot.video.av.AVMeeting;
import com.obvilix.robot.video.av.AudioInput;
import com.obvilix.robot.video.codec.ilbc.IlbcEncoder;
import com.obvilix.robot.video.net.RtpSessionChannel;
import com.obvilix.robot.video.sdk.ChannelConfig;
import com.obvilix.robot.video.sdk.YYDVideoServer;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A meeting with transferTyp 3: its RtpSessionChannel runs over the native "rtp" library
 * (src/main/c/rtp.c), which sends to the stand-in server's UDP port.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRtpSessionTest {
    private VideoCallServer server;

    @Before
    public void setUp() throws Exception {
        MediaDevices.install();
        // Port 0 for each listener lets the system pick free ports; the user map is empty.
        server = new VideoCallServer(0, 0, 0, Map.of());
        // Clearing sInstance makes getInstance build a new YYDVideoServer, so no meeting info is
        // left from an earlier test.
        ReflectionHelpers.setStaticField(YYDVideoServer.class, "sInstance", null);
        // what the enter-room answer sets: the video server's UDP address
        YYDVideoServer.getInstance().getMeetingInfo().setVideoServer_Udp("127.0.0.1", server.getUdpPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void audioInputSendsRtpThroughTheNativeSessionToTheServersUdpPort() throws Exception {
        ChannelConfig config = new ChannelConfig();
        config.transferTyp = 3;
        // transferTyp 3 makes the meeting's channel an RtpSessionChannel; the cast fails
        // otherwise.
        AVMeeting meeting = new AVMeeting(config);
        RtpSessionChannel channel = (RtpSessionChannel) meeting.getChannel();
        assertTrue(channel.isOpened());

        // Every 16-bit sample becomes 0x3E00, so each little-endian sample arrives as the bytes
        // 0x00, 0x3E, as rebuilt below.
        MediaDevices.setMicrophoneLevel((short) 0x3E00);
        AudioInput input = new AudioInput(channel, 1);
        input.open();
        byte[][] packets = new byte[4][];
        for (int i = 0; i < packets.length; i++) {
            // Each datagram is awaited for up to 5 s, and a missing one fails with its index.
            packets[i] = server.received.poll(5, TimeUnit.SECONDS);
            assertNotNull("datagram " + i, packets[i]);
        }
        input.close();

        // Between consecutive packets the RTP timestamp advances by the samples in one frame: the
        // sampling frequency divided by the recording frame rate.
        int step = IlbcEncoder.getSamplingFrequency() / IlbcEncoder.getRecordFps();
        for (int i = 0; i < packets.length; i++) {
            ByteBuffer packet = ByteBuffer.wrap(packets[i]);
            // The top two bits of byte 0 hold the RTP version. The low seven bits of byte 1 hold
            // payload type 98, with the marker bit masked off.
            assertEquals("version 2", 0x80, packet.get(0) & 0xC0);
            assertEquals(98, packet.get(1) & 0x7F);
            if (i > 0) {
                ByteBuffer previous = ByteBuffer.wrap(packets[i - 1]);
                // The sequence number at bytes 2–3 rises by one, the timestamp at 4–7 rises by
                // step, and the SSRC at 8–11 stays the same.
                assertEquals(previous.getShort(2) + 1, packet.getShort(2));
                assertEquals(previous.getInt(4) + step, packet.getInt(4));
                assertEquals(previous.getInt(8), packet.getInt(8));
            }
        }
        // the encoder's AudioSpecificConfig, then the microphone's frames (the AAC stand-in keeps them)
        assertEquals(12 + 2, packets[0].length);
        byte[] frame = new byte[MediaDevices.MIC_READ];
        for (int i = 0; i < frame.length; i += 2) {
            frame[i] = 0x00;
            frame[i + 1] = 0x3E;
        }
        // The second datagram's payload, after its 12-byte header, is exactly one microphone read
        // at the set level.
        assertArrayEquals(frame, Arrays.copyOfRange(packets[1], 12, packets[1].length));

        // closing frees the native socket (its receive thread is woken), so the port is free again
        int port = channel.getLocalPort();
        meeting.close();
        // Binding a new socket to the same port throws if the native socket still holds it, so
        // this line is the check.
        new DatagramSocket(port).close();
    }

    @Test
    public void aTakenPortFailsTheOpenUntilItIsFree() throws Exception {
        DatagramSocket taken = new DatagramSocket(0);
        // The channel is given a port that another socket already holds.
        RtpSessionChannel channel = new RtpSessionChannel(taken.getLocalPort());
        // open reports the failure with a non-zero result and leaves the channel closed.
        assertNotEquals(0, channel.open());
        assertTrue(!channel.isOpened());
        taken.close();
        // Once the port is released the same object opens, so a failed open leaves nothing that
        // blocks a retry.
        assertEquals(0, channel.open());
        channel.close();
    }
}
