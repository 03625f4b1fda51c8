/*
 * Checks the receive-side rules of the media path on packets built in the test: sequence-number
 * wrap and ordering in RtpObjectSet and TimestampComparator, gap requests and in-order delivery in
 * RtpPayloadHandler, H.264 unpacking and Annex B splitting, YUV frame conversion and the ADTS
 * header written by AudioOutput. The helpers received and video encode a packet with a sending
 * RtpPacket subclass. They then decode the bytes into the packet type RtpPacketBuilder makes for
 * that payload type, so every check goes through the wire format. Handler results are read only
 * after drain, which keeps calling handlePacket until it returns false.
 */
package com.obvilix.robot.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo.CodecCapabilities;

import com.obvilix.robot.video.av.AudioOutput;
import com.obvilix.robot.video.codec.avc.YUVConverter;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.net.IRtpUnpacker;
import com.obvilix.robot.video.net.RtpIdent;
import com.obvilix.robot.video.net.RtpPayloadHandler;
import com.obvilix.robot.video.net.RtpUnpackerFactory;
import com.obvilix.robot.video.rtp.NALU;
import com.obvilix.robot.video.rtp.RtpAudioPacket;
import com.obvilix.robot.video.rtp.RtpObjectSet;
import com.obvilix.robot.video.rtp.RtpPacket;
import com.obvilix.robot.video.rtp.RtpPacketBuilder;
import com.obvilix.robot.video.rtp.RtpVideoPacket;
import com.obvilix.robot.video.rtp.TimestampComparator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the media path rests on: sequence numbers, loss detection, frame formats. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    @Test
    public void sequenceNumbersWrapAndOrderAcrossTheWrap() {
        // seq_no is a short, so the successor of 32767 (Short.MAX_VALUE) wraps to 0, and packet 0
        // counts as the one following 32767.
        assertEquals(0, RtpPacket.getNextSequNo(Short.MAX_VALUE));
        assertTrue(received(0, 5, 2).isNextRtpPacket(Short.MAX_VALUE));

        // Packets are added out of order and across the wrap, yet the set must yield them in
        // stream order 32766, 32767, 0, 1, so its ordering cannot be a plain numeric comparison of
        // seq_no.
        RtpObjectSet<RtpPacket> set = new RtpObjectSet<>(10);
        for (int seq : new int[] {1, 32767, 0, 32766}) {
            assertTrue(set.addRtpPacket(received(seq, 5, 2)));
        }
        // A second packet with sequence number 0 is refused with false.
        assertFalse("duplicate", set.addRtpPacket(received(0, 5, 2)));
        int[] order = new int[4];
        for (int i = 0; i < 4; i++) {
            // pollFirst removes the head, so four polls take out the four packets added.
            order[i] = set.pollFirst().seq_no;
        }
        assertArrayEquals(new int[] {32766, 32767, 0, 1}, order);

        TimestampComparator comparator = new TimestampComparator();
        // Across the wrap, 32767 sorts before 0 when the timestamps match.
        assertTrue(comparator.compare(received(32767, 5, 2), received(0, 5, 2)) < 0);
        // The timestamp outranks the sequence number: seq 9 at timestamp 4 sorts before seq 0 at
        // timestamp 5.
        assertTrue(comparator.compare(received(9, 4, 2), received(0, 5, 2)) < 0);
        // Two separately built packets with the same sequence number and timestamp do not compare
        // as 0.
        assertNotEquals(0, comparator.compare(received(3, 5, 2), received(3, 5, 2)));
    }

    @Test
    public void aGapIsAskedForAgainAndTheResentPacketIsDeliveredInOrder() {
        // The request callback gets the ident's Role and Id together with SSRC 77 and payload type
        // 98, as the expected string robot7/77/98/0 shows.
        RtpIdent ident = new RtpIdent(98, 77);
        ident.Role = "robot";
        ident.Id = 7;
        List<Integer> delivered = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        // The handler takes the ident, an unpacker for payload type 98, a delivery callback (here
        // recording each payload's first byte) and a callback that asks for a lost packet again.
        RtpPayloadHandler handler = new RtpPayloadHandler(ident, RtpUnpackerFactory.createRtpUnpacker(98),
                (IData data) -> delivered.add((int) data.getData()[data.getOffset()]),
                (role, id, ssrc, payloadType, sequNo) -> asked.add(role + id + "/" + ssrc + "/" + payloadType + "/" + sequNo));

        // 32766 and 32767 are consecutive, then 1 arrives with 0 missing. Draining delivers 32766
        // and 32767, whose first bytes are 0x7E and 0x7F (the low seven bits of 0x7FFE and
        // 0x7FFF). It asks once for 0, while 1 waits behind the gap.
        handler.addRtpPacket(received(32766, 5, 2));
        handler.addRtpPacket(received(32767, 5, 3));
        handler.addRtpPacket(received(1, 6, 3));
        drain(handler);
        assertEquals(List.of("robot7/77/98/0"), asked);
        assertEquals(List.of(0x7E, 0x7F), delivered);

        // Once 0 arrives, the held packet 1 follows it in order. Packet 2 is not delivered by this
        // drain, and no second request is made.
        handler.addRtpPacket(received(0, 5, 3));
        handler.addRtpPacket(received(2, 6, 3));
        drain(handler);
        assertEquals(List.of(0x7E, 0x7F, 0x00, 0x01), delivered);
        assertEquals(1, asked.size());
    }

    @Test
    public void aVideoGapRightAfterTheWrapToZeroDropsTheSlice() {
        // Payload type 96 selects the video unpacker, and the packets with NAL header bytes 0x67
        // and 0x68 both give a result.
        IRtpUnpacker unpacker = RtpUnpackerFactory.createRtpUnpacker(96);
        assertNotNull(unpacker.unpack(video(32767, 0x67)));
        assertNotNull(unpacker.unpack(video(0, 0x68)));
        // After 32767 and 0, sequence number 2 skips 1, so the slice with NAL header 0x41 is
        // dropped and unpack returns null.
        assertNull("seq 1 lost", unpacker.unpack(video(2, 0x41)));
    }

    @Test
    public void annexBStreamsSplitAtThreeAndFourByteStartCodes() {
        // A 4-byte start code at index 0, a 3-byte one at 7 and a 4-byte one at 12.
        byte[] stream = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 4, 5, 6};
        List<NALU> nalus = NALU.getNalus(stream, 0, stream.length);
        assertEquals(3, nalus.size());
        // Each row is offset, length and type. Offset points just past the start code, and Length
        // runs to the next start code or to the end (4..6, 10..11, 16..19). TYPE is the low five
        // bits of the first byte: 0x67 → 7, 0x68 → 8, 0x65 → 5.
        int[][] expected = {{4, 3, 7}, {10, 2, 8}, {16, 4, 5}};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(expected[i], new int[] {nalus.get(i).Offset, nalus.get(i).Length, nalus.get(i).TYPE});
        }
    }

    @Test
    public void nv21AndYv12FramesConvertToPlanarAndSemiPlanar() {
        // 4x2 frame: 8 luma bytes, then V/U pairs (V0 U0 V1 U1)
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21};
        // One output buffer serves all four conversions. Each call writes all 12 bytes (4×2 luma
        // plus 4 chroma), so no byte left from the previous call can make an assertion pass.
        byte[] out = new byte[12];
        YUVConverter.getYUVConverter(ImageFormat.NV21, CodecCapabilities.COLOR_FormatYUV420Planar)
                .Convert(nv21, out, 4, 2);
        // Planar output is Y, then the U plane (U0 U1 = 20 21), then the V plane (V0 V1 = 10 11).
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 21, 10, 11}, out);
        YUVConverter.getYUVConverter(ImageFormat.NV21, CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                .Convert(nv21, out, 4, 2);
        // Semi-planar output is Y, then U/V pairs: U0 V0 U1 V1 = 20 10 21 11.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, out);
        // the same frame in YV12: the V plane (V0 V1), then the U plane (U0 U1)
        byte[] yv12 = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
        YUVConverter.getYUVConverter(ImageFormat.YV12, CodecCapabilities.COLOR_FormatYUV420Planar)
                .Convert(yv12, out, 4, 2);
        // The YV12 frame holds the same samples as the NV21 one, so both target layouts come out
        // identical.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 21, 10, 11}, out);
        YUVConverter.getYUVConverter(ImageFormat.YV12, CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                .Convert(yv12, out, 4, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, out);
    }

    @Test
    public void adtsHeaderDescribesAacLcMonoAt44kHz() {
        byte[] header = new byte[7];
        // AudioOutput is built with a null first argument and 1. addADTS writes the 7-byte header
        // for the length 1000 into the array, which is compared byte for byte.
        new AudioOutput(null, 1).addADTS(header, 1000);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF9, 0x50, 0x40, 0x7D, 0x1F, (byte) 0xFC}, header);
    }

    /** A received audio packet whose payload is `length` bytes, the first being the sequence number's low byte. */
    private static RtpPacket received(int seq, int timestamp, int length) {
        // Capacity 12 + length: the fixed 12-byte RTP header plus the payload.
        RtpAudioPacket sent = new RtpAudioPacket(12 + length);
        sent.version = 2;
        sent.payload = 98;
        sent.ssrc = 77;
        sent.seq_no = (short) seq;
        sent.timestamp = timestamp;
        byte[] payload = new byte[length];
        // Only the low seven bits of seq go in, so the delivery callback reads back seq & 0x7F,
        // e.g. 32766 → 0x7E.
        payload[0] = (byte) (seq & 0x7F);
        sent.encode(payload, 0, length);
        RtpPacket packet = RtpPacketBuilder.createRtpPacket(98);
        // Decoding the encoded bytes into the receiver's packet type makes every header field come
        // from the wire, not from the sending object.
        packet.decode(sent.getData(), sent.getOffset(), sent.getLength());
        // Receive time in milliseconds, taken from the monotonic clock.
        packet.recvTime = System.nanoTime() / 1000000;
        return packet;
    }

    private static RtpPacket video(int seq, int nalHeader) {
        // 14 bytes: the 12-byte header plus a two-byte payload, the NAL header and one data byte.
        RtpVideoPacket sent = new RtpVideoPacket(14);
        sent.version = 2;
        sent.payload = 96;
        sent.seq_no = (short) seq;
        sent.encode(new byte[] {(byte) nalHeader, 1}, 0, 2);
        RtpPacket packet = RtpPacketBuilder.createRtpPacket(96);
        packet.decode(sent.getData(), sent.getOffset(), sent.getLength());
        return packet;
    }

    private static void drain(RtpPayloadHandler handler) {
        // Loops until handlePacket returns false; a packet held behind a gap ends the loop without
        // being delivered.
        while (handler.handlePacket()) {
            // each call delivers at most one packet
        }
    }
}
