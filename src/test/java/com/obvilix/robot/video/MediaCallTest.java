/*
 * enterRoom builds a live call through VideoCallServer on the loopback address. The peer logs in;
 * the SDK logs in and invites it; the peer accepts, learns the room id and enters through the
 * video port. After that, each side sends RTP to the server's UDP port. MediaDevices.install sets
 * up what the tests control, such as the microphone level, the camera and the decoder input, and
 * every AudioTrack write lands in played. The tests check audio end to end, the encoder's output
 * as the peer's decoder sees it, and the ask-and-resend path for a dropped datagram.
 */
package com.obvilix.robot.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioRecord;

import com.obvilix.robot.stubs.MediaDevices;
import com.obvilix.robot.stubs.VideoCallServer;
import com.obvilix.robot.video.av.AVMeeting;
import com.obvilix.robot.video.av.AudioInput;
import com.obvilix.robot.video.av.AudioOutput;
import com.obvilix.robot.video.av.CameraDevice;
import com.obvilix.robot.video.av.CameraView;
import com.obvilix.robot.video.av.VideoInput;
import com.obvilix.robot.video.av.VideoOutput;
import com.obvilix.robot.video.command.EnterRoomRequest;
import com.obvilix.robot.video.command.IData;
import com.obvilix.robot.video.command.LoginRequest;
import com.obvilix.robot.video.command.MeetingReplyRequest;
import com.obvilix.robot.video.command.MeetingReplyResponse;
import com.obvilix.robot.video.command.Message;
import com.obvilix.robot.video.command.RtpRetRequest;
import com.obvilix.robot.video.command.User;
import com.obvilix.robot.video.net.RtpIdent;
import com.obvilix.robot.video.net.RtpOverUdpChannel;
import com.obvilix.robot.video.net.TcpChannel;
import com.obvilix.robot.video.rtp.RtpPacket;
import com.obvilix.robot.video.sdk.ChannelConfig;
import com.obvilix.robot.video.sdk.LoginStatus;
import com.obvilix.robot.video.sdk.Option;
import com.obvilix.robot.video.sdk.YYDLogicServer;
import com.obvilix.robot.video.sdk.YYDSDKHelper;
import com.obvilix.robot.video.sdk.YYDVideoServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * A call between the SDK (user robot/1001, through YYDLogicServer, YYDVideoServer and AVMeeting)
 * and a peer (app/1002, built from TcpChannels and an RtpOverUdpChannel) in one room of the
 * stand-in server, which relays their RTP.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCallTest {
    private static final String HOST = "127.0.0.1";
    /**
     * Each SSRC is the user's getUniqueId; the server counts and drops datagrams by SSRC.
     */
    private static final int SDK_SSRC = new User("robot", 1001).getUniqueId();
    private static final int PEER_SSRC = new User("app", 1002).getUniqueId();
    /** A loud sample whose low byte has its top bit set (the silence gate reads it unsigned). */
    private static final short LOUD = (short) 0x3EC0;

    private VideoCallServer server;
    private TcpChannel peerLogic;
    private TcpChannel peerVideo;
    private RtpOverUdpChannel peerMedia;
    private AVMeeting meeting;
    private int roomId;
    /**
     * Every buffer written to any AudioTrack; copy-on-write so the listener can add while the test
     * reads.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();

    @Before
    public void enterRoom() throws Exception {
        MediaDevices.install();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        resetSdk();
        server = new VideoCallServer(0, 0, 0, Map.of(1001L, "Robot", 1002L, "Alice"));
        Context context = RuntimeEnvironment.getApplication();
        // Address, logic port and login id 1001 are written before init reads them.
        context.getSharedPreferences(Option.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Option.KEY_SERVER_ADDRESS, HOST).putInt(Option.KEY_SERVER_PORT, server.getLogicPort())
                .putLong(Option.KEY_LOGIN_ID, 1001).commit();
        YYDSDKHelper.getInstance().init(context);

        peerLogic = peerChannel(server.getLogicPort());
        peerVideo = peerChannel(server.getVideoPort());
        List<IData> entered = new CopyOnWriteArrayList<>();
        // Registered before login: command type 11 gets the accepting reply, and the
        // MeetingReplyResponse that follows gives the room id the peer then enters over the video
        // port.
        peerLogic.registCmdTypeCallBacker(11, data -> peerLogic.send(reply()));
        peerLogic.registCmdTypeCallBacker(0x8000000E, data -> {
            roomId = ((MeetingReplyResponse) data).getRoomId();
            EnterRoomRequest enter = new EnterRoomRequest();
            enter.setRole("app");
            enter.setId(1002);
            enter.setRoomId(roomId);
            peerVideo.send(enter);
        });
        peerVideo.registCmdTypeCallBacker(0x8000000F, entered::add);
        LoginRequest login = new LoginRequest();
        login.setRole("app");
        login.setId(1002);
        List<IData> loggedIn = new CopyOnWriteArrayList<>();
        peerLogic.registCmdTypeCallBacker(0x80000002, loggedIn::add);
        peerLogic.send(login);
        // The peer must be logged in before the SDK invites it.
        await(() -> !loggedIn.isEmpty());

        YYDLogicServer.getInstance().connect(HOST, server.getLogicPort());
        await(() -> YYDLogicServer.getInstance().getLoginStatus() == LoginStatus.LoginSuccess);
        YYDLogicServer.getInstance().meetingInvite("call", "app", 1002, true, true, null);
        // Ready once the peer has entered and the SDK's meeting info carries the server's UDP
        // port.
        await(() -> !entered.isEmpty() && YYDVideoServer.getInstance().getMeetingInfo().VideoServer_UdpPort > 0);

        meeting = new AVMeeting(new ChannelConfig());
        peerMedia = new RtpOverUdpChannel();
        peerMedia.addSendAdderss(HOST, server.getUdpPort());
    }

    /**
     * Tears down in reverse order: media, SDK connections, peer channels, then the server, and the
     * singletons are cleared again.
     */
    @After
    public void leave() throws Exception {
        if (meeting != null) {
            meeting.close();
        }
        peerMedia.close();
        YYDVideoServer.getInstance().disConnect();
        YYDLogicServer.getInstance().disConnect();
        peerLogic.close();
        peerVideo.close();
        server.stop();
        resetSdk();
    }

    /** The SDK's singletons start afresh. */
    private static void resetSdk() {
        for (Class<?> single : new Class<?>[] {YYDSDKHelper.class, YYDLogicServer.class, YYDVideoServer.class}) {
            // Nulls each static sInstance so that, in the next test, getInstance builds new
            // objects rather than reusing ones tied to a stopped server.
            ReflectionHelpers.setStaticField(single, "sInstance", null);
        }
    }

    /**
     * The SDK captures with AudioInput on the meeting's channel, and the peer plays the SDK's SSRC
     * through AudioOutput. At the default level nothing is sent; at LOUD the peer plays exactly
     * pcm(LOUD). Muting the output silences playback while datagrams keep arriving.
     */
    @Test
    public void microphoneSoundReachesThePeerUnlessSilentOrMuted() throws Exception {
        openPeerMedia();
        AudioOutput output = new AudioOutput(peerMedia, 1);
        output.setRtpIdent("robot", 1001, SDK_SSRC);
        output.open();
        AudioInput input = new AudioInput(meeting.getChannel(), 1);
        input.setSSRC(SDK_SSRC);
        input.open();

        Thread.sleep(300);
        assertEquals("silence sends nothing", 0, server.getDatagramCount(SDK_SSRC));

        MediaDevices.setMicrophoneLevel(LOUD);
        byte[] pcm = pcm(LOUD);
        await(() -> played.stream().anyMatch(data -> Arrays.equals(pcm, data)));

        output.setMute(true);
        Thread.sleep(200);
        // Cleared after 200 ms so buffers already queued before the mute don't count.
        played.clear();
        int sent = server.getDatagramCount(SDK_SSRC);
        Thread.sleep(300);
        assertTrue(server.getDatagramCount(SDK_SSRC) > sent);
        assertEquals("muted output plays nothing", 0, played.size());
        input.close();
        // Closing must release the recorder; await because the state change may come later.
        AudioRecord record = ReflectionHelpers.getField(input, "mAudioRecord");
        await(() -> record.getState() == AudioRecord.STATE_UNINITIALIZED);
        output.close();
    }

    /**
     * The peer's VideoOutput decodes the SDK's stream, while a CameraView on the meeting opens the
     * camera and encoder once its surface is available.
     */
    @Test
    public void aPreviewFrameReachesThePeersDecoderAsSpsPpsAndWholeSlice() throws Exception {
        openPeerMedia();
        VideoOutput output = new VideoOutput();
        output.setChannel(peerMedia);
        output.setEncoderType(1);
        output.setVideoSize(320, 240);
        output.setSurfaceTexture(new SurfaceTexture(0));
        output.setRtpIdent("robot", 1001, SDK_SSRC);
        output.open();
        // the SDK's camera tile: its surface coming up opens the camera and the encoder (320x240, the room's size)
        CameraView view = new CameraView(Robolectric.buildActivity(Activity.class).setup().get(), meeting);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);

        // Each byte holds its index mod 256, so a slice built from the frame is easy to match.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        VideoInput input = ReflectionHelpers.getField(view, "mVideoInput");
        Camera camera = ((CameraDevice) ReflectionHelpers.getField(input, "mCameraDevice")).getCamera();
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame);

        // Each unit reaches the decoder behind the four-byte Annex B start code 00 00 00 01, in
        // the order SPS, PPS, slice; poll waits up to 5 s per unit.
        byte[] startCode = {0, 0, 0, 1};
        for (byte[] unit : new byte[][] {MediaDevices.SPS, MediaDevices.PPS, MediaDevices.sliceOf(frame)}) {
            byte[] expected = Arrays.copyOf(startCode, 4 + unit.length);
            System.arraycopy(unit, 0, expected, 4, unit.length);
            assertArrayEquals(expected, MediaDevices.videoDecoderInput.poll(5, TimeUnit.SECONDS));
        }
        view.close();
        output.close();
    }

    /**
     * dropDatagram(…, 5) is set on both SSRCs. The peer's gap callback sends the SDK an
     * RtpRetRequest through the video server. An RtpRetRequest delivered to the peer as command 21
     * makes peerMedia resend that packet.
     */
    @Test
    public void aDroppedDatagramIsAskedForAgainAndResent() throws Exception {
        server.dropDatagram(SDK_SSRC, 5);
        server.dropDatagram(PEER_SSRC, 5);
        // the peer asks the SDK to resend through the video server ...
        List<Short> asked = new CopyOnWriteArrayList<>();
        peerMedia.setRetRequestCallBacker((role, id, ssrc, payloadType, sequNo) -> {
            asked.add(sequNo);
            RtpRetRequest request = new RtpRetRequest();
            request.setRole("app");
            request.setId(1002);
            request.setRetRole(role);
            request.setRetId(id);
            request.setRoomId(roomId);
            request.setSSRC(ssrc);
            request.setPayload(payloadType);
            request.setSequNo(sequNo);
            peerVideo.send(request);
        });
        // ... and resends what the SDK asks it for
        List<Short> resent = new CopyOnWriteArrayList<>();
        peerVideo.registCmdTypeCallBacker(21, data -> {
            RtpRetRequest request = (RtpRetRequest) data;
            resent.add(request.getSequNo());
            peerMedia.resend(request.getSSRC(), request.getPayload(), request.getSequNo());
        });
        openPeerMedia();
        // Payload type 98 with the SDK's SSRC identifies the SDK's audio; the callback records
        // each received sequence number.
        RtpIdent sdkAudio = new RtpIdent(98, SDK_SSRC);
        sdkAudio.Role = "robot";
        sdkAudio.Id = 1001;
        List<Short> received = new CopyOnWriteArrayList<>();
        peerMedia.registRtpCallBacker(sdkAudio, data -> received.add(((RtpPacket) data).seq_no));
        peerMedia.addUnpacker(sdkAudio, null);
        AudioOutput sdkOutput = new AudioOutput(meeting.getChannel(), 1);
        sdkOutput.setRtpIdent("app", 1002, PEER_SSRC);
        sdkOutput.open();
        MediaDevices.setMicrophoneLevel(LOUD);
        AudioInput input = new AudioInput(meeting.getChannel(), 1);
        input.setSSRC(SDK_SSRC);
        input.open();
        // Wait until the SDK is sending before the peer's stream starts.
        await(() -> server.getDatagramCount(SDK_SSRC) > 0);

        // the peer's stream: its AudioSpecificConfig (seq 1), then frames 1, 2, ... (seq 2, 3, ...)
        RtpIdent peerAudio = new RtpIdent(98, PEER_SSRC);
        byte[] frame = new byte[100];
        // i = 0 sends the two-byte config; i = 1 to 12 send 100-byte frames with i in byte 0, 20
        // ms apart.
        for (int i = 0; i <= 12; i++) {
            frame[0] = (byte) i;
            Thread.sleep(20);
            peerMedia.send(RtpPacket.createCopy(peerAudio, (short) 0, i, i == 0 ? new byte[] {0x12, 0x08} : frame,
                    0, i == 0 ? 2 : frame.length));
        }

        await(() -> received.size() >= 8);
        // The peer asked once, for 5, and received 0 to 7 in order, so the resent 5 arrived before
        // 6 and 7 were handed on.
        assertEquals(List.of((short) 5), asked);
        assertEquals(List.of((short) 0, (short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7),
                received.subList(0, 8));
        // Frame 4 goes out as sequence 5, the one dropped on the peer's side, so seeing it played
        // shows the SDK's request was answered.
        await(() -> played.stream().anyMatch(data -> data[0] == 4));
        assertEquals(List.of((short) 5), resent);
        input.close();
        sdkOutput.close();
    }

    /** Opens the peer's media channel and sends one datagram, so the relay learns its address. */
    private void openPeerMedia() throws Exception {
        assertEquals(0, peerMedia.open());
        RtpIdent peerAudio = new RtpIdent(98, PEER_SSRC);
        peerMedia.addRtpPacker(peerAudio);
        peerMedia.send(RtpPacket.createCopy(peerAudio, (short) 0, 0, new byte[] {0x12, 0x08}, 0, 2));
        // Exactly one datagram is counted for the peer before any test traffic.
        await(() -> server.getDatagramCount(PEER_SSRC) == 1);
    }

    private static TcpChannel peerChannel(int port) {
        TcpChannel channel = new TcpChannel(HOST, port);
        assertEquals(0, channel.open());
        return channel;
    }

    /**
     * Sent back whenever the peer gets command 11: answer 1, from app/1002 to the inviter
     * robot/1001.
     */
    private static Message reply() {
        MeetingReplyRequest reply = new MeetingReplyRequest();
        reply.setAnswer((byte) 1);
        reply.setRole("app");
        reply.setId(1002);
        reply.setInviteType("robot");
        reply.setInviteId(1001);
        return reply;
    }

    /**
     * MIC_READ bytes of 16-bit little-endian samples, all at the given level: 0x3EC0 gives the
     * byte pairs 0xC0, 0x3E.
     */
    private static byte[] pcm(short level) {
        byte[] pcm = new byte[MediaDevices.MIC_READ];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = (byte) level;
            pcm[i + 1] = (byte) (level >> 8);
        }
        return pcm;
    }

    /**
     * Polls every 10 ms for up to 5000 ms and never idles the main looper, so only work on other
     * threads can make the condition true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
