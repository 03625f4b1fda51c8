/*
 * Lazily created singleton whose update method posts form parameters and reports a parsed JSON
 * reply through a callback on the calling thread. The base address is read from preferences on
 * every call, so a new server_url applies from the next request. The network work blocks, so
 * Android requires update to run off the main thread.
 */
package com.obvilix.robot.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 访问更新服务器：地址从 SharedPreferences "config" 的 "server_url" 读取
 */
public class HttpUtil {

    public static final String DEFAULT_SERVER_URL = "http://localhost:8080";
    private static final int TIMEOUT = 10000;
    private static HttpUtil sInstance;

    public interface HttpCallback {
        void success(JSONObject response);

        void error(String msg);
    }

    public static synchronized HttpUtil getInstance() {
        if (sInstance == null) {
            sInstance = new HttpUtil();
        }
        return sInstance;
    }

    /**
     * 以表单 POST 参数；返回 JSON 交给 success，HTTP 错误、连接失败或非 JSON 交给 error，超时抛出
     */
    public void update(String path, Map<String, String> params, HttpCallback callback, Context context)
            throws SocketTimeoutException {
        String base = context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("server_url", DEFAULT_SERVER_URL);
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are URL-encoded and joined with &, in the map's iteration order; for example
            // {a: "x y", b: "1"} gives a=x+y&b=1. A null value throws NullPointerException, which
            // reaches the caller.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // base and path are joined with no separator, so one of them must carry the slash; a
            // malformed URL reaches error as an IOException.
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, goes to error as "HTTP " plus
            // the code, and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.error("HTTP " + code);
                return;
            }
            callback.success(new JSONObject(read(connection.getInputStream())));
        } catch (SocketTimeoutException e) {
            // Caught ahead of IOException, its superclass, so the 10 s connect or read timeouts
            // reach the caller instead of error.
            throw e;
        } catch (IOException | JSONException e) {
            callback.error(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream in 1 KB chunks, then decodes everything as UTF-8, whatever
     * charset the server states.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
