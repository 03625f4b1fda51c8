package com.obvilix.robot.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's update server (outside this code): answers /dir/getUpdateInfo with
 * {"version":N,"url":"...","mode":M} from what it was started with; unknown paths get 404.
 * Listens on a free loopback port.
 */
public class UpdateServer implements AutoCloseable {

    private final HttpServer server;
    private volatile String reply;

    public UpdateServer(int version, String url, int mode) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        setUpdateInfo(version, url, mode);
        server.createContext("/", exchange -> {
            boolean known = "/dir/getUpdateInfo".equals(exchange.getRequestURI().getPath());
            byte[] body = (known ? reply : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void setUpdateInfo(int version, String url, int mode) {
        reply = "{\"version\":" + version + ",\"url\":\"" + url + "\",\"mode\":" + mode + "}";
    }

    /** Replaces the answer with the given text as it is (e.g. a reply that is not JSON). */
    public void setReply(String text) {
        reply = text;
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
