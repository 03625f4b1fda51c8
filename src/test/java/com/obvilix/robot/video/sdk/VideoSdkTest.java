/*
 * Drives the SDK singletons YYDLogicServer, YYDVideoServer and YYDSDKHelper against a
 * VideoCallServer that knows users 1001, 1002 and 1003. It covers login and reconnection, friends,
 * invites, room entry and exit, forwarding, resend requests and call history. SDK events are
 * collected by one listener into a static queue and read with await, which skips other events
 * until the wanted one arrives, and commands complete a Result whose futures the test waits on.
 * Other parties are Peer objects, each with its own TcpChannel to the logic or video port and an
 * inbox for replies. connectAndLogIn runs before each test and leave after it, since server,
 * listener and login state carry over between tests.
 */
package com.obvilix.robot.video.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvilix.robot.stubs.VideoCallServer;
import com.obvilix.robot.video.command.DataPacket;
import com.obvilix.robot.video.command.EnterRoomRequest;
import com.obvilix.robot.video.command.EnterRoomResponse;
import com.obvilix.robot.video.command.ExitRoomRequest;
import com.obvilix.robot.video.command.ForwardRequest;
import com.obvilix.robot.video.command.LoginRequest;
import com.obvilix.robot.video.command.LoginResponse;
import com.obvilix.robot.video.command.MeetingInviteCancelRequest;
import com.obvilix.robot.video.command.MeetingInviteRequest;
import com.obvilix.robot.video.command.MeetingInviteResponse;
import com.obvilix.robot.video.command.MeetingReplyRequest;
import com.obvilix.robot.video.command.Message;
import com.obvilix.robot.video.command.RtpRetRequest;
import com.obvilix.robot.video.command.User;
import com.obvilix.robot.video.net.ConnectListener;
import com.obvilix.robot.video.net.ConnectStatus;
import com.obvilix.robot.video.net.TcpChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's logic- and video-server calls against the stand-in. The SDK's singletons live as long as
 * the JVM, so the stand-in does too, and each test starts logged in as robot 1001 and leaves no room.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSdkTest {
    /**
     * Static because the SDK's singletons keep their connection to it from one test to the next.
     */
    private static VideoCallServer server;
    /**
     * Each entry is {event, obj}; it is static because the listener that fills it is registered
     * only once.
     */
    private static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Every Peer adds itself here so leave can close its channel.
     */
    private final List<Peer> peers = new ArrayList<>();
    private YYDLogicServer logic;
    private YYDVideoServer video;

    @Before
    public void connectAndLogIn() throws Exception {
        if (server == null) {
            Map<Long, String> users = new HashMap<>();
            users.put(1001L, "Robot");
            users.put(1002L, "Alice");
            users.put(1003L, "Bob");
            server = new VideoCallServer(0, 0, 0, users);
            // registered once
            YYDSDKHelper.getInstance().registerEventListener((event, obj) -> events.add(new Object[] {event, obj}));
        }
        // Clears any path a previous test left unanswered.
        server.setUnanswered(null);
        // Restores login id 1001 in the preferences, since the reconnect test changes it.
        saveOption(1001);
        YYDSDKHelper.getInstance().getCallUserList().clear();
        logic = YYDLogicServer.getInstance();
        video = YYDVideoServer.getInstance();
        if (logic.getConnectStatus() != ConnectStatus.Connected) {
            // Stale events are dropped, so the wait below sees this connection's login.
            events.clear();
            logic.connect("127.0.0.1", server.getLogicPort()); // logs in with the saved id
            await(Event.LoginResponse, 3); // raised after the id is saved
        }
        // A test may end logged in as another id or after a failed login; this logs in again as
        // 1001.
        if (!loggedInAs(1001)) {
            Result result = new Result();
            logic.login(1001, "", result);
            result.success();
        }
        // Each test starts with an empty event queue.
        events.clear();
    }

    @After
    public void leave() throws Exception {
        // Exits any room the test entered and waits for the exit to succeed before the peer
        // channels close.
        if (video.isVideoing()) {
            Result result = new Result();
            video.exitRoom(result);
            result.success();
        }
        for (Peer peer : peers) {
            peer.channel.close();
        }
    }

    @Test
    public void droppedConnectionRefusesCommandsThenReconnectsAndLogsInWithTheSavedId() throws Exception {
        // 1003 is the id the SDK logs in with once it reconnects after the drop.
        saveOption(1003);
        server.drop("robot", 1001);
        // Polls every 20 ms for up to 150 rounds, about 3 s, until the SDK notices that the
        // connection is gone.
        for (int i = 0; i < 150 && logic.getConnectStatus() == ConnectStatus.Connected; i++) {
            Thread.sleep(20);
        }
        Result result = new Result();
        // While disconnected, login is refused at once with -1 and the callback reports -1001.
        assertEquals(-1, logic.login(1001, "", result));
        assertEquals(-1001, result.error(1));

        // Allows up to 9 s for the SDK to reconnect by itself and log in. The answer carries id
        // 1003, the server's Bob.
        LoginResponse response = (LoginResponse) await(Event.LoginResponse, 9);
        assertEquals(1003, response.getId());
        assertEquals(ConnectStatus.Connected, logic.getConnectStatus());
        assertEquals("Bob", YYDSDKHelper.getInstance().getUser().getUserName());
    }

    @Test
    public void disconnectedLogicRefusesCommandsAndConnectsAgain() throws Exception {
        // After disConnect, commands are refused the same way as after a drop: -1 returned and
        // -1001 reported.
        logic.disConnect();
        Result refused = new Result();
        assertEquals(-1, logic.addFriend("app", 1002, refused));
        assertEquals(-1001, refused.error(1));
        // Connecting again logs in with the saved id, which raises LoginResponse.
        logic.connect("127.0.0.1", server.getLogicPort());
        await(Event.LoginResponse, 3);
    }

    @Test
    public void listenerUnregisteringItselfLeavesTheEventToTheNext() {
        YYDSDKHelper sdk = YYDSDKHelper.getInstance();
        List<Object> heard = new ArrayList<>();
        // This listener removes itself while the event is being dispatched.
        sdk.registerEventListener(new EventListener() {
            @Override
            public void onEvent(Event event, Object obj) {
                sdk.unRegisterEventListener(this);
            }
        });
        EventListener next = (event, obj) -> heard.add(obj);
        sdk.registerEventListener(next);
        // The event must still reach the next listener, exactly once.
        sdk.triggerEvent(Event.ForwardRequest, "a");
        // Removing the second listener keeps it from hearing later tests' events, since the helper
        // is shared.
        sdk.unRegisterEventListener(next);
        assertEquals(Arrays.asList("a"), heard);
    }

    @Test
    public void loginFailsWithTheServersRetOrTimesOut() throws Exception {
        Result unknown = new Result();
        // Id 4242 is not among the server's users, so the answer fails the callback with error 1
        // and marks the login failed.
        logic.login(4242, "", unknown);
        assertEquals(1, unknown.error(3));
        assertEquals(LoginStatus.LoginFailed, logic.getLoginStatus());

        // From here the server leaves login requests unanswered.
        server.setUnanswered("/localserver/login");
        Result unanswered = new Result();
        // The request is still sent, so login returns 0. The callback reports -1002 once the SDK
        // stops waiting, which must happen within 8 s.
        assertEquals(0, logic.login(1001, "", unanswered));
        assertEquals(-1002, unanswered.error(8));
        assertEquals(LoginStatus.LoginFailed, logic.getLoginStatus());
    }

    @Test
    public void addedFriendIsStoredAndUnknownOneRefused() throws Exception {
        Result added = new Result();
        logic.addFriend("app", 1002, added);
        added.success();
        await(Event.FriendAddResponse, 3); // raised once the answer's handler is gone
        // The role is matched ignoring case: APP finds the friend stored as app.
        assertTrue(logic.existFriend("APP", 1002));
        assertEquals(new User("app", 1002), logic.getFriendList().get(0));

        Result unknown = new Result();
        // The server refuses the unknown id with error 1, and the friend list keeps its single
        // entry.
        logic.addFriend("app", 4242, unknown);
        assertEquals(1, unknown.error(3));
        assertFalse(logic.existFriend("app", 4242));
        assertEquals(1, logic.getFriendList().size());
    }

    @Test
    public void invitesAndCancelsReachTheOtherSideBothWays() throws Exception {
        // Alice logs in on her own connection, so invites can travel in both directions.
        Peer alice = logIn("app", 1002);
        Result invited = new Result();
        logic.meetingInvite("talk", "app", 1002, true, true, invited);
        // The response's room id and the video server's TCP address end up in the video server's
        // MeetingInfo.
        MeetingInviteResponse response = (MeetingInviteResponse) invited.success();
        MeetingInviteRequest atAlice = alice.await(MeetingInviteRequest.class);
        assertEquals(1001, atAlice.getId());
        assertEquals("Robot", atAlice.getUserName());
        MeetingInfo info = video.getMeetingInfo();
        assertEquals(response.getRoomId(), info.RoomId);
        assertEquals("127.0.0.1", info.VideoServer_TcpIp);
        assertEquals(server.getVideoPort(), info.VideoServer_TcpPort);

        Result cancelled = new Result();
        logic.meetingInviteCancel("app", 1002, cancelled);
        cancelled.success();
        alice.await(MeetingInviteCancelRequest.class);

        // Now Alice invites the robot. The SDK raises the invite, adds her as a friend and lists
        // her as a call user, and she is found under the role APP.
        alice.invite();
        MeetingInviteRequest atRobot = (MeetingInviteRequest) await(Event.MeetingInviteRequest, 3);
        assertEquals("Alice", atRobot.getUserName());
        await(Event.FriendAddResponse, 3);
        assertTrue(logic.existFriend("app", 1002));
        assertTrue(YYDSDKHelper.getInstance().getCallUserList().contains(new User("APP", 1002)));
        MeetingInviteCancelRequest cancel = new MeetingInviteCancelRequest();
        cancel.setRole("app");
        cancel.setId(1002);
        cancel.setNumberType("robot");
        cancel.setNumber(1001);
        // Alice cancels from her side, and the SDK raises the cancel as an event.
        alice.channel.send(cancel);
        await(Event.MeetingInviteCancelRequest, 3);
    }

    @Test
    public void agreedReplyEntersTheRoomWhosePushesUpdateItsUsers() throws Exception {
        Peer alice = logIn("app", 1002);
        // Alice invites the robot, then enters that room on a second connection to the video port.
        Peer aliceInRoom = enterRoom("app", 1002, alice.invite());
        await(Event.MeetingInviteRequest, 3);
        Result replied = new Result();
        // Agreeing makes the robot enter Alice's room. The answer fills in the UDP address and
        // lists Alice as the one room user.
        logic.meetingReply(true, "app", 1002, replied);
        replied.success();
        await(Event.EnterRoomResponse, 3);
        MeetingInfo info = video.getMeetingInfo();
        assertTrue(info.isAtRooming());
        assertEquals("127.0.0.1", info.VideoServer_UdpIp);
        assertEquals(server.getUdpPort(), info.VideoServer_UdpPort);
        assertEquals(1, info.RoomUsers.size());
        assertTrue(info.contains(new User("app", 1002)));

        // Bob's entry raises JoinRoomRequest and adds him to the room users.
        Peer bob = enterRoom("app", 1003, info.RoomId);
        await(Event.JoinRoomRequest, 3);
        assertTrue(info.contains(new User("app", 1003)));

        ExitRoomRequest exit = new ExitRoomRequest();
        exit.setRole("app");
        exit.setId(1002);
        exit.setRoomId(info.RoomId);
        // Alice's exit raises ExitRoomRequest and removes her from the room users.
        aliceInRoom.channel.send(exit);
        await(Event.ExitRoomRequest, 3);
        assertFalse(info.contains(new User("app", 1002)));
        // Waits up to 150 rounds of 20 ms.
        for (int i = 0; i < 150 && !YYDSDKHelper.getInstance().getCallUserList().isEmpty(); i++) {
            Thread.sleep(20); // the history is written after the event
        }
        // Alice's call has moved from the call user list into the history, as one entry.
        List<CallHistory> history = YYDSDKHelper.getInstance().getCallHistoryList();
        assertEquals(1, history.size());
        assertEquals("Alice", history.get(0).getUser().getUserName());
        assertTrue(YYDSDKHelper.getInstance().getCallUserList().isEmpty());

        Result exited = new Result();
        // Bob, still in the room, has seen Alice's exit and then the robot's, in that order.
        video.exitRoom(exited);
        exited.success();
        assertFalse(video.isVideoing());
        assertEquals(1002, bob.await(ExitRoomRequest.class).getId());
        assertEquals(1001, bob.await(ExitRoomRequest.class).getId());
    }

    @Test
    public void inviteeAgreesThenForwardAndResendRequestReachIt() throws Exception {
        Peer alice = logIn("app", 1002);
        // the caller's connect listener and command callback go on to the channel the reply opens
        video.connect("127.0.0.1", server.getVideoPort());
        CompletableFuture<Object> connected = new CompletableFuture<>();
        CompletableFuture<Object> pushed = new CompletableFuture<>();
        // The listener and the callback for command type 21 are registered on a connection that is
        // closed right away. They must still work on the connection that Alice's agreement opens.
        video.registerConnectListener(new ConnectListener() {
            @Override
            public void onSuccess() {
                connected.complete(true);
            }

            @Override
            public void onFailed(int error) {
            }

            @Override
            public void onDisconnected(int error) {
            }
        });
        video.registCmdTypeCallBacker(21, pushed::complete);
        video.disConnect();
        Thread.sleep(300); // the heartbeat thread ends
        // After disConnect and the pause, no live thread's stack mentions HeartRunnable, so the
        // heartbeat has stopped.
        assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains("HeartRunnable")));
        Result refused = new Result();
        // With no video connection, forward is refused: -1 returned and -1001 reported.
        assertEquals(-1, video.forward(packet("hello"), refused));
        assertEquals(-1001, refused.error(1));
        Result invited = new Result();
        logic.meetingInvite("talk", "app", 1002, true, true, invited);
        int room = ((MeetingInviteResponse) invited.success()).getRoomId();
        Peer aliceInRoom = enterRoom("app", 1002, room);
        // Alice agrees to the robot's invite. The robot then enters the room and connects to the
        // video server, which completes the connected future.
        MeetingReplyRequest agree = new MeetingReplyRequest();
        agree.setAnswer((byte) 1);
        agree.setRole("app");
        agree.setId(1002);
        agree.setNickName("Alice");
        agree.setInviteType("robot");
        agree.setInviteId(1001);
        alice.channel.send(agree);
        await(Event.EnterRoomResponse, 3);
        connected.get(3, TimeUnit.SECONDS);
        assertTrue(video.getMeetingInfo().contains(new User("app", 1002)));

        Result forwarded = new Result();
        // The forwarded body reaches Alice's room connection unchanged, and her own forward comes
        // back as a ForwardRequest event.
        video.forward(packet("hello"), forwarded);
        forwarded.success();
        assertEquals("hello", text(aliceInRoom.await(ForwardRequest.class).getBody()));
        ForwardRequest back = new ForwardRequest();
        back.setRole("app");
        back.setId(1002);
        back.setRoomId(room);
        back.setBody(packet("hi"));
        aliceInRoom.channel.send(back);
        assertEquals("hi", text(((ForwardRequest) await(Event.ForwardRequest, 3)).getBody()));

        Result resend = new Result();
        // The resend request reaches Alice carrying its SSRC, payload type and sequence number.
        video.sendRtpRetRequest("app", 1002, room, 1234, (byte) 96, (short) 7, resend);
        RtpRetRequest request = aliceInRoom.await(RtpRetRequest.class);
        assertEquals(1234, request.getSSRC());
        assertEquals(96, request.getPayload());
        assertEquals(7, request.getSequNo());
        resend.success();
        // Alice sends the request back addressed to the robot, which receives it through the
        // callback registered for command type 21.
        request.setRole("app");
        request.setId(1002);
        request.setRetRole("robot");
        request.setRetId(1001);
        aliceInRoom.channel.send(request);
        assertEquals(1234, ((RtpRetRequest) pushed.get(3, TimeUnit.SECONDS)).getSSRC());
    }

    @Test
    public void callHistoryListsNewestFirstAndRemovesAnEntry() {
        YYDSDKHelper sdk = YYDSDKHelper.getInstance();
        CallHistory older = new CallHistory(new User("app", 1002, "Alice"), 1000);
        CallHistory newer = new CallHistory(new User("app", 1003, "Bob"), 2000);
        // Entries are listed newest first, whatever order they were added in.
        assertTrue(sdk.addCallHistory(older));
        assertTrue(sdk.addCallHistory(newer));
        assertEquals("Bob", sdk.getCallHistoryList().get(0).getUser().getUserName());
        // Removing returns true once, then false for an entry no longer present.
        assertTrue(sdk.removeCallHistory(newer));
        assertFalse(sdk.removeCallHistory(newer));
        assertEquals(1, sdk.getCallHistoryList().size());
        assertEquals(1000, sdk.getCallHistoryList().get(0).getTime());
    }

    private static void saveOption(long loginId) {
        // commit writes synchronously, so the values are stored before this method returns.
        RuntimeEnvironment.getApplication().getSharedPreferences(Option.PREFS_NAME, 0).edit()
                .putString(Option.KEY_SERVER_ADDRESS, "127.0.0.1")
                .putInt(Option.KEY_SERVER_PORT, server.getLogicPort())
                .putLong(Option.KEY_LOGIN_ID, loginId).commit();
    }

    private boolean loggedInAs(long id) {
        User user = YYDSDKHelper.getInstance().getUser();
        // Counts as logged in as id only if the status is LoginSuccess and the current user has
        // that id.
        return logic.getLoginStatus() == LoginStatus.LoginSuccess && user != null && user.getId() == id;
    }

    private Object await(Event event, int seconds) throws InterruptedException {
        // The deadline is fixed once, so the whole wait stays within the given seconds however
        // many other events are skipped.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        Object[] next;
        while ((next = events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            // Events of other types are removed and lost; Event values are compared by identity.
            if (next[0] == event) {
                return next[1];
            }
        }
        // fail throws, so the null below is never returned.
        fail("no " + event);
        return null;
    }

    private Peer logIn(String role, long id) throws InterruptedException {
        // The peer connects to the logic port, and its login must be answered with ret 0.
        Peer peer = new Peer(server.getLogicPort(), role, id);
        LoginRequest login = new LoginRequest();
        login.setSource("video");
        login.setRole(role);
        login.setId(id);
        peer.channel.send(login);
        assertEquals(0, peer.await(LoginResponse.class).getRet());
        return peer;
    }

    private Peer enterRoom(String role, long id, int room) throws InterruptedException {
        // The same for a room, over the video port.
        Peer peer = new Peer(server.getVideoPort(), role, id);
        EnterRoomRequest enter = new EnterRoomRequest();
        enter.setRole(role);
        enter.setId(id);
        enter.setRoomId(room);
        peer.channel.send(enter);
        assertEquals(0, peer.await(EnterRoomResponse.class).getRet());
        return peer;
    }

    private static DataPacket packet(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return DataPacket.createRef(bytes, 0, bytes.length);
    }

    private static String text(DataPacket body) {
        return new String(body.getData(), body.getOffset(), body.getLength(), StandardCharsets.UTF_8);
    }

    /** A second party built from the SDK's own TcpChannel and command classes. */
    private final class Peer {
        /**
         * The peer's own connection; replies to it land in inbox through the callbacks registered
         * in the constructor.
         */
        final TcpChannel channel;
        final String role;
        final long id;
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

        Peer(int port, String role, long id) {
            this.role = role;
            this.id = id;
            channel = new TcpChannel("127.0.0.1", port);
            // Each listed command type is registered both as is and with the top bit set, all
            // before open, so nothing that arrives right after connecting is missed.
            for (int type : new int[] {2, 11, 12, 14, 15, 16, 17, 21, 22, 23}) {
                channel.registCmdTypeCallBacker(type, data -> inbox.add((Message) data));
                channel.registCmdTypeCallBacker(0x80000000 | type, data -> inbox.add((Message) data));
            }
            // The peer is added to peers only after a successful open.
            assertEquals(0, channel.open());
            peers.add(this);
        }

        /** Invites robot 1001; returns the room. */
        int invite() throws InterruptedException {
            MeetingInviteRequest invite = new MeetingInviteRequest();
            invite.setRole(role);
            invite.setId(id);
            invite.setUserName("Alice");
            invite.setNumberType("robot");
            invite.setNumber(1001);
            channel.send(invite);
            // Waits for the server's answer, which must carry ret 0.
            MeetingInviteResponse response = await(MeetingInviteResponse.class);
            assertEquals(0, response.getRet());
            return response.getRoomId();
        }

        <T extends Message> T await(Class<T> type) throws InterruptedException {
            // The same deadline loop as the outer await, fixed at 3 s; messages of other classes
            // are dropped.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
            Message next;
            while ((next = inbox.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
                if (type.isInstance(next)) {
                    return type.cast(next);
                }
            }
            fail(role + id + " got no " + type.getSimpleName());
            return null;
        }
    }

    /** A command's callback, awaited by the test. */
    private static final class Result implements CmdCallBacker {
        /**
         * Separate futures for success and failure, so a command may report either and the test
         * can check both.
         */
        private final CompletableFuture<Object> success = new CompletableFuture<>();
        private final CompletableFuture<Integer> failure = new CompletableFuture<>();

        @Override
        public void onSuccess(Object obj) {
            success.complete(obj);
        }

        @Override
        public void onFailed(int error) {
            failure.complete(error);
        }

        Object success() throws Exception {
            Object obj = success.get(3, TimeUnit.SECONDS);
            // A success after a failure has been reported, or a null result, fails the test.
            assertFalse(failure.isDone());
            assertNotNull(obj);
            return obj;
        }

        int error(int seconds) throws Exception {
            // Waits up to the given seconds for the error code; a command that succeeds instead
            // times out here.
            return failure.get(seconds, TimeUnit.SECONDS);
        }
    }
}
