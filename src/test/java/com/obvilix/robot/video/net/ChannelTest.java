/*
 * Checks the network channels over loopback: TcpChannel to ServerListener with a long body split
 * into frames, and UdpChannel pairs sending both ways. It also checks a TCP open that fails and
 * later succeeds, and LocalChannel failing with nothing to connect to. Received commands arrive
 * through callbacks registered per command type with registCmdTypeCallBacker and are collected in
 * blocking queues. The test polls these with a timeout, so a lost message fails the test instead
 * of hanging it.
 */
package com.obvilix.robot.video.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obvilix.robot.video.comm.PortManager;
import com.obvilix.robot.video.command.DataPacket;
import com.obvilix.robot.video.command.ForwardRequest;
import com.obvilix.robot.video.command.IData;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Test
    public void longBodyTravelsInFramesOfAtMost1024BytesToTheAcceptedChannel() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 yields a port that is free at that moment.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        BlockingQueue<IData> received = new LinkedBlockingQueue<>();
        ServerListener listener = new ServerListener(port);
        // Each accepted channel registers its callback for command type 22 before open, so a frame
        // arriving right after opening still finds a receiver.
        listener.setChannelListener(channel -> {
            channel.registCmdTypeCallBacker(22, received::add);
            channel.open();
        });
        assertTrue(listener.start());
        TcpChannel client = new TcpChannel("127.0.0.1", port);
        try {
            assertEquals(0, client.open());
            byte[] body = new byte[3000];
            for (int i = 0; i < body.length; i++) {
                // The bytes change with position, so joining the pieces in the wrong order would
                // not reproduce the body.
                body[i] = (byte) i;
            }
            ForwardRequest request = new ForwardRequest();
            request.setId(7);
            request.setRoomId(42);
            request.setBody(DataPacket.createRef(body, 0, body.length));
            // One send of a 3000-byte body; the receiving side gets it as several ForwardRequest
            // pieces.
            client.send(request);

            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            int frames = 0;
            // Pieces are appended in arrival order until 3000 bytes have come; each poll waits at
            // most 3 s.
            while (joined.size() < body.length) {
                ForwardRequest piece = (ForwardRequest) received.poll(3, TimeUnit.SECONDS);
                assertNotNull("frame " + frames, piece);
                // Every piece is at most 1024 bytes long and repeats the room id and id of the
                // original request.
                assertTrue(piece.getLength() <= 1024);
                assertEquals(42, piece.getRoomId());
                assertEquals(7, piece.getId());
                DataPacket part = piece.getBody();
                joined.write(part.getData(), part.getOffset(), part.getLength());
                frames++;
            }
            // The 3000 bytes arrive in exactly four pieces, and joined they equal the original
            // body, so the pieces came in order with nothing lost or added.
            assertEquals(4, frames);
            assertArrayEquals(body, joined.toByteArray());
        } finally {
            client.close();
            listener.stop();
        }
    }

    @Test
    public void udpChannelSendsToItsAddressAndAnswersTheFirstSender() throws Exception {
        // The start port, between 20000 and 39999, is taken from the clock, so repeated runs are
        // less likely to meet ports still in use.
        PortManager.setInitPort(20000 + (int) (System.nanoTime() % 20000));
        UdpChannel a = new UdpChannel("127.0.0.1", PortManager.getRandoomAvailEvenPort());
        BlockingQueue<IData> atA = new LinkedBlockingQueue<>();
        a.registCmdTypeCallBacker(0, atA::add);
        assertEquals(0, a.open());
        int portB = PortManager.getRandoomAvailEvenPort();
        // The port helper hands out even ports, as asserted here.
        assertEquals(0, portB % 2);
        UdpChannel b = new UdpChannel("127.0.0.1", portB);
        BlockingQueue<IData> atB = new LinkedBlockingQueue<>();
        b.registCmdTypeCallBacker(0, atB::add);
        try {
            assertEquals(0, b.open());
            // Only a is given a destination; b has none.
            a.addSendAdderss("127.0.0.1", portB);
            a.send(DataPacket.createRef(new byte[] {1, 2, 3}, 0, 3));
            assertArrayEquals(new byte[] {1, 2, 3}, bytes(atB.poll(3, TimeUnit.SECONDS)));
            // b records the sender of the first datagram as its remote end, which is a's local
            // port.
            assertEquals(a.getLocalPort(), b.getRemotePort());

            // Stopping the send thread and starting it again returns 0, and the channel still
            // sends afterwards.
            a.getSendThread().stop();
            assertEquals(0, a.getSendThread().start());
            // A 2000-byte datagram arrives whole, with its full length.
            a.send(DataPacket.createRef(new byte[2000], 0, 2000));
            assertEquals(2000, atB.poll(3, TimeUnit.SECONDS).getLength());

            // b was never given an address, so this reaches a only through the remote end learned
            // from a's first datagram.
            b.send(DataPacket.createRef(new byte[] {9, 8}, 0, 2));
            assertArrayEquals(new byte[] {9, 8}, bytes(atA.poll(3, TimeUnit.SECONDS)));
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    public void failedConnectKeepsTheRemoteAddressAndAStoppedListenerStartsAgain() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        TcpChannel channel = new TcpChannel("127.0.0.1", port);
        // Nothing listens on the probed port yet, so open returns -1, but the socket keeps the
        // remote IP it was given.
        assertEquals(-1, channel.open());
        assertEquals("127.0.0.1", channel.getSocket().getRemoteIp());

        BlockingQueue<Channel> accepted = new LinkedBlockingQueue<>();
        ServerListener listener = new ServerListener(port);
        listener.setChannelListener(accepted::add);
        assertTrue(listener.start());
        // Starting, stopping and starting again on the same port must succeed, so stop releases
        // the port.
        listener.stop();
        try {
            assertTrue(listener.start());
            // The same TcpChannel that failed earlier now connects, and the listener hands the
            // accepted channel over within 3 s.
            assertEquals(0, channel.open());
            assertNotNull(accepted.poll(3, TimeUnit.SECONDS));
        } finally {
            channel.close();
            listener.stop();
        }
    }

    @Test
    public void localChannelWithoutLocalServerFailsToOpen() {
        LocalChannel channel = new LocalChannel();
        // With no local server, open fails with -1 and leaves the channel closed, and a second
        // attempt fails the same way.
        assertEquals(-1, channel.open());
        assertFalse(channel.isOpened());
        assertEquals(-1, channel.open());
    }

    private static byte[] bytes(IData data) {
        assertNotNull(data);
        // Copies only the valid window from offset to offset plus length, since the data array may
        // be larger.
        return Arrays.copyOfRange(data.getData(), data.getOffset(), data.getOffset() + data.getLength());
    }
}
