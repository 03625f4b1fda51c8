package com.obvilix.robot.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the video-call service's logic server and video server (the SDK's YYDLogicServer and
 * YYDVideoServer talk to them), written from the wire protocol in shared/DESIGN.md: frames of
 * byte type 2, 7 zero bytes, int msgLen, int paramLen, JSON, int bodyLen, body (big-endian); type 0
 * plus 7 bytes is a heartbeat. It listens on loopback: a logic port (login, friend add, invite,
 * cancel, reply) and a video port (enter, exit, forward, RTP resend request), and names a UDP port
 * for media in the enter-room answer. It knows the users given at start (id -> name); an unknown
 * id gets ret 1. One command name can be left unanswered (setUnanswered).
 * On the UDP port it relays RTP: it learns each room member's UDP address from the datagrams it
 * sends (their SSRC is (role + id).hashCode()) and passes every datagram on to the other members
 * of the sender's room; one datagram can be dropped on purpose (dropDatagram). Every datagram that
 * reaches the UDP port is also kept, as received, in received.
 *
 * Start: see main; tests construct it with port 0 (a free port).
 */
public class VideoCallServer {
    /** The request names; a response is "<name>/response". */
    static final String LOGIN = "/localserver/login";
    static final String INVITE = "/localserver/meetinginvite";
    static final String CANCEL = "/localserver/meetinginvitecancel";
    static final String REPLY = "/localserver/meetingreply";
    static final String FRIEND_ADD = "/localserver/friendadd";
    static final String ENTER = "/videoserver/enterroom";
    static final String JOIN = "/videoserver/joinroom";
    static final String EXIT = "/videoserver/exitroom";
    static final String RTP_RET = "/videoserver/rtpret";
    static final String FORWARD = "/videoserver/forward";

    static final int RET_UNKNOWN_USER = 1;
    static final int RET_NOT_ONLINE = 2;
    static final int RET_NO_ROOM = 3;

    private final Map<Long, String> users;
    private final ServerSocket logicSocket;
    private final ServerSocket videoSocket;
    private final DatagramSocket udpSocket;
    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    private final Set<Conn> conns = new HashSet<>();
    private final Map<String, Conn> online = new HashMap<>();
    private final Map<String, String[]> invites = new HashMap<>(); // invitee -> {room, inviter}
    private final Map<Integer, Map<String, Conn>> rooms = new HashMap<>();
    private int nextRoom = 1;
    private volatile String unanswered;
    private final Map<String, SocketAddress> udpAddresses = new HashMap<>(); // member -> its UDP address
    private final Set<Long> drops = new HashSet<>(); // (SSRC, sequence number) to drop once
    private final Map<Integer, Integer> datagramCounts = new HashMap<>(); // SSRC -> datagrams received
    /** The datagrams the UDP port received, oldest first, whether relayed or not (the first 1000 not taken). */
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>(1000);

    public VideoCallServer(int logicPort, int videoPort, int udpPort, Map<Long, String> users) throws IOException {
        this.users = new HashMap<>(users);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        logicSocket = new ServerSocket(logicPort, 50, loopback);
        videoSocket = new ServerSocket(videoPort, 50, loopback);
        udpSocket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        accept(logicSocket, false);
        accept(videoSocket, true);
        daemon(this::relayUdp);
    }

    public int getLogicPort() {
        return logicSocket.getLocalPort();
    }

    public int getVideoPort() {
        return videoSocket.getLocalPort();
    }

    public int getUdpPort() {
        return udpSocket.getLocalPort();
    }

    /** Requests of this command name (e.g. "/localserver/login") get no answer; null answers all. */
    public void setUnanswered(String cmd) {
        unanswered = cmd;
    }

    /** The next datagram of stream ssrc with this RTP sequence number is not relayed. */
    public synchronized void dropDatagram(int ssrc, int sequNo) {
        drops.add(((long) ssrc << 16) | sequNo);
    }

    /** How many datagrams stream ssrc has sent to the relay so far. */
    public synchronized int getDatagramCount(int ssrc) {
        return datagramCounts.getOrDefault(ssrc, 0);
    }

    private void relayUdp() {
        byte[] buffer = new byte[2048];
        while (!udpSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udpSocket.receive(packet);
                received.offer(Arrays.copyOf(buffer, packet.getLength()));
                if (packet.getLength() < 12) {
                    continue;
                }
                int sequNo = (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
                int ssrc = ByteBuffer.wrap(buffer, 8, 4).getInt();
                List<SocketAddress> targets = new ArrayList<>();
                synchronized (this) {
                    Conn sender = findBySsrc(ssrc);
                    if (sender == null) {
                        continue;
                    }
                    udpAddresses.put(sender.key, packet.getSocketAddress());
                    datagramCounts.merge(ssrc, 1, Integer::sum);
                    if (drops.remove(((long) ssrc << 16) | sequNo)) {
                        continue;
                    }
                    for (Conn member : rooms.get(sender.room).values()) {
                        SocketAddress address = udpAddresses.get(member.key);
                        if (member != sender && address != null) {
                            targets.add(address);
                        }
                    }
                }
                for (SocketAddress target : targets) {
                    udpSocket.send(new DatagramPacket(buffer, packet.getLength(), target));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private Conn findBySsrc(int ssrc) {
        for (Map<String, Conn> room : rooms.values()) {
            for (Conn member : room.values()) {
                if ((member.user.get("role").getAsString() + member.user.get("id").getAsLong()).hashCode() == ssrc) {
                    return member;
                }
            }
        }
        return null;
    }

    /** Closes the logic connection of (role, id), as a server that drops a client. */
    public void drop(String role, long id) throws IOException {
        Conn conn;
        synchronized (this) {
            conn = online.get(key(role, id));
        }
        if (conn != null) {
            conn.socket.close();
        }
    }

    public void stop() throws IOException {
        logicSocket.close();
        videoSocket.close();
        udpSocket.close();
        synchronized (this) {
            for (Conn conn : conns) {
                conn.socket.close();
            }
        }
    }

    private void accept(ServerSocket server, boolean video) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Conn conn = new Conn(server.accept(), video);
                    synchronized (this) {
                        conns.add(conn);
                    }
                    daemon(conn::run);
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "VideoCallServer");
        thread.setDaemon(true);
        thread.start();
    }

    static String key(String role, long id) {
        return role.toLowerCase() + ":" + id;
    }

    private static JsonObject answer(JsonObject req, int ret) {
        JsonObject res = new JsonObject();
        res.addProperty("cmd", req.get("cmd").getAsString() + "/response");
        res.addProperty("ret", ret);
        return res;
    }

    private synchronized JsonObject handleLogic(Conn conn, JsonObject req, byte[] body) {
        String cmd = req.get("cmd").getAsString();
        String self = key(str(req, "role"), req.get("id").getAsLong());
        switch (cmd) {
            case LOGIN: {
                long id = req.get("id").getAsLong();
                if (!users.containsKey(id)) {
                    return answer(req, RET_UNKNOWN_USER);
                }
                conn.key = self;
                online.put(self, conn);
                JsonObject res = answer(req, 0);
                res.addProperty("id", id);
                res.addProperty("userName", users.get(id));
                return res;
            }
            case FRIEND_ADD:
                return answer(req, users.containsKey(req.get("number").getAsLong()) ? 0 : RET_UNKNOWN_USER);
            case INVITE: {
                String invitee = key(str(req, "numberType"), req.get("number").getAsLong());
                Conn to = online.get(invitee);
                if (to == null) {
                    return answer(req, RET_NOT_ONLINE);
                }
                int room = nextRoom++;
                rooms.put(room, new LinkedHashMap<>());
                invites.put(invitee, new String[] {String.valueOf(room), self});
                JsonObject res = answer(req, 0);
                res.addProperty("roomId", room);
                res.addProperty("videoServer", host);
                res.addProperty("port", getVideoPort());
                // the inviter has its answer (the room) before the invitee can reply
                conn.send(res, null);
                to.send(req, body);
                return null;
            }
            case CANCEL: {
                String invitee = key(str(req, "numberType"), req.get("number").getAsLong());
                String[] invite = invites.remove(invitee);
                Conn to = online.get(invitee);
                if (invite == null || to == null) {
                    return answer(req, RET_NO_ROOM);
                }
                to.send(req, body);
                return answer(req, 0);
            }
            case REPLY: {
                String[] invite = invites.remove(self);
                if (invite == null) {
                    return answer(req, RET_NO_ROOM);
                }
                Conn inviter = online.get(invite[1]);
                if (inviter != null) {
                    inviter.send(req, body);
                }
                JsonObject res = answer(req, 0);
                res.addProperty("roomId", Integer.parseInt(invite[0]));
                res.addProperty("videoServer", host);
                res.addProperty("port", getVideoPort());
                return res;
            }
            default:
                return null;
        }
    }

    private synchronized JsonObject handleVideo(Conn conn, JsonObject req, byte[] body) {
        String cmd = req.get("cmd").getAsString();
        String self = key(str(req, "role"), req.get("id").getAsLong());
        Map<String, Conn> room = rooms.get(req.has("roomId") ? req.get("roomId").getAsInt() : -1);
        if (room == null || (!cmd.equals(ENTER) && !room.containsKey(self))) {
            return answer(req, RET_NO_ROOM);
        }
        switch (cmd) {
            case ENTER: {
                JsonObject user = req.deepCopy();
                user.remove("cmd");
                user.remove("roomId");
                user.addProperty("userName", users.get(req.get("id").getAsLong()));
                conn.key = self;
                conn.room = req.get("roomId").getAsInt();
                conn.user = user;
                room.put(self, conn);
                JsonObject join = new JsonObject();
                join.addProperty("cmd", JOIN);
                join.add("roomUser", user);
                JsonArray roomUsers = new JsonArray();
                for (Conn member : room.values()) {
                    roomUsers.add(member.user);
                    if (member != conn) {
                        member.send(join, null);
                    }
                }
                JsonObject res = answer(req, 0);
                res.addProperty("videoServer", host);
                res.addProperty("videoPort", getUdpPort());
                res.add("roomUsers", roomUsers);
                return res;
            }
            case EXIT:
                room.remove(self);
                conn.room = -1;
                relay(room.values(), req, body);
                return answer(req, 0);
            case FORWARD:
                relay(room.values(), req, body);
                return answer(req, 0);
            case RTP_RET: {
                Conn to = room.get(key(str(req, "retRole"), req.get("retId").getAsLong()));
                if (to == null) {
                    return answer(req, RET_NOT_ONLINE);
                }
                to.send(req, body);
                return answer(req, 0);
            }
            default:
                return null;
        }
    }

    private static void relay(Iterable<Conn> members, JsonObject req, byte[] body) {
        for (Conn member : members) {
            if (!key(str(req, "role"), req.get("id").getAsLong()).equals(member.key)) {
                member.send(req, body);
            }
        }
    }

    private static String str(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : "";
    }

    private synchronized void closed(Conn conn) {
        conns.remove(conn);
        if (conn.key == null) {
            return;
        }
        if (conn.video) {
            Map<String, Conn> room = rooms.get(conn.room);
            if (room != null && room.remove(conn.key) == conn) {
                JsonObject exit = new JsonObject();
                exit.addProperty("cmd", EXIT);
                exit.addProperty("role", conn.user.get("role").getAsString());
                exit.addProperty("id", conn.user.get("id").getAsLong());
                exit.addProperty("roomId", conn.room);
                relay(room.values(), exit, null);
            }
        } else if (online.get(conn.key) == conn) {
            online.remove(conn.key);
        }
    }

    /** One client connection: reads frames and answers them. */
    private class Conn {
        final Socket socket;
        final boolean video;
        final DataOutputStream out;
        String key;
        int room = -1;
        JsonObject user;

        Conn(Socket socket, boolean video) throws IOException {
            this.socket = socket;
            this.video = video;
            out = new DataOutputStream(socket.getOutputStream());
        }

        void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte type = in.readByte();
                    in.skipBytes(7);
                    if (type != 2) {
                        continue; // heartbeat
                    }
                    in.readInt(); // msgLen
                    byte[] param = new byte[in.readInt()];
                    in.readFully(param);
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    JsonObject req = JsonParser.parseString(new String(param, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (req.get("cmd").getAsString().equals(unanswered)) {
                        continue;
                    }
                    JsonObject res = video ? handleVideo(this, req, body) : handleLogic(this, req, body);
                    if (res != null) {
                        send(res, null);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // connection closed or a frame that is not the protocol's: drop the client
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
                closed(this);
            }
        }

        synchronized void send(JsonObject json, byte[] body) {
            byte[] param = json.toString().getBytes(StandardCharsets.UTF_8);
            int bodyLen = body == null ? 0 : body.length;
            try {
                out.writeByte(2);
                out.write(new byte[7]);
                out.writeInt(4 + param.length + 4 + bodyLen);
                out.writeInt(param.length);
                out.write(param);
                out.writeInt(bodyLen);
                if (bodyLen > 0) {
                    out.write(body);
                }
                out.flush();
            } catch (IOException e) {
                // the reader side notices the closed connection
            }
        }
    }

    /**
     * Ports and users from system properties: logicPort (8000, the SDK's default server port),
     * videoPort (8001), udpPort (8002), users ("1001=Robot,1002=Alice,1003=Bob"). Runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        Map<Long, String> users = new LinkedHashMap<>();
        for (String user : System.getProperty("users", "1001=Robot,1002=Alice,1003=Bob").split(",")) {
            String[] pair = user.split("=", 2);
            users.put(Long.parseLong(pair[0].trim()), pair[1]);
        }
        VideoCallServer server = new VideoCallServer(Integer.getInteger("logicPort", 8000),
                Integer.getInteger("videoPort", 8001), Integer.getInteger("udpPort", 8002), users);
        System.out.println("VideoCallServer: logic port " + server.getLogicPort() + ", video port "
                + server.getVideoPort() + ", UDP port " + server.getUdpPort() + ", users " + users);
        Thread.currentThread().join();
    }
}
