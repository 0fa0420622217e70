/*
 * Sends HTTP calls to one fixed origin over a chosen non-VPN network, adding a bearer token and an
 * optional meeting-token header. The bytes, request, plain and meeting methods all end in the
 * six-argument exchange. It builds the connection through open, can wrap the body through the
 * shared transport, reads the reply under a byte cap, and turns codes outside 2xx into HttpError.
 * Upload and download stream files under 200 MiB over their own connections. Every call reads the
 * shared token field.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

final class Api {
    static final String ORIGIN = System.getProperty("welsaro.origin", "https://note.app.example");
    /**
     * Static, so every Api instance shares one transport, and an expire call made from one
     * instance reaches the others.
     */
    private static final ApiTransportClient transport = new ApiTransportClient();
    /**
     * Volatile, so a token set on one thread is seen by the threads that make requests. When it is
     * empty, no Authorization header is sent.
     */
    volatile String token = "";
    private final ConnectivityManager networks;

    Api(Context context) {
        networks = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private HttpURLConnection open(String path) throws Exception {
        // Callers must already have added the /api/ prefix. CR, LF and # are refused, so the
        // string appended to the origin stays a plain path.
        if (!path.startsWith("/api/") || path.contains("\r") || path.contains("\n") || path.contains("#")) {
            throw new IOException("无效接口");
        }
        URL target = new URL(ORIGIN + path);
        HttpURLConnection connection = null;
        Network current = networks.getActiveNetwork();
        Network best = null;
        int bestScore = -1;
        // Skip VPNs; prefer the active network, then validated ones.
        for (Network candidate : networks.getAllNetworks()) {
            NetworkCapabilities capabilities = networks.getNetworkCapabilities(candidate);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
            // The active network scores 4 and validation adds 2. An active unvalidated network (4)
            // beats a validated inactive one (2), and an active validated one scores 6. Because
            // the comparison is strict, a tie keeps the earlier candidate.
            int score = (candidate.equals(current) ? 4 : 0)
                + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 2 : 0);
            if (score > bestScore) { best = candidate; bestScore = score; }
        }
        if (best != null) connection = (HttpURLConnection) best.openConnection(target);
        // If no network qualifies, no connection is made at all.
        if (connection == null) throw new IOException("未找到可用的直连网络，请检查 Wi-Fi 或移动网络");
        connection.setConnectTimeout(15000);
        // Paths under the AI and VPN prefixes get 90 s reads and others 25 s; upload and download
        // later raise this to 180 s.
        connection.setReadTimeout(path.startsWith("/api/ai/") || path.startsWith("/api/admin/ai/")
            || path.startsWith("/api/vpn/") ? 90000 : 25000);
        // Redirects are not followed, so a 3xx reply reaches exchange as a code outside 2xx and
        // becomes an HttpError.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("User-Agent", "QynoteNative/0.25.1 (Android "
            + Build.VERSION.RELEASE.replaceAll("[^0-9.]", "") + ")");
        connection.setRequestProperty("Cache-Control", "no-store");
        return connection;
    }

    private HttpURLConnection open(String path, String meetingToken) throws Exception {
        HttpURLConnection connection = open(path);
        // A null or empty token leaves the connection as it is. Any other value must be 64
        // lowercase hex characters; otherwise the unused connection is released and the call
        // fails.
        if (meetingToken == null || meetingToken.isEmpty()) return connection;
        if (!meetingToken.matches("[0-9a-f]{64}")) {
            connection.disconnect();
            throw new IOException("会议凭证无效");
        }
        connection.setRequestProperty("X-Meeting-Token", meetingToken);
        return connection;
    }

    /**
     * The path is passed unchanged, so the caller supplies /api/. The call is unencrypted and
     * capped at limit bytes.
     */
    byte[] bytes(String path, int limit) throws Exception {
        return exchange(path, "GET", null, limit);
    }

    Object request(String path, String method, JSONObject body) throws Exception {
        // Callers pass the path without /api but with a leading slash. The call is encrypted with
        // a 20 MiB plaintext cap, and an empty reply becomes an empty JSONObject.
        byte[] bytes = exchange("/api" + path, method, body, 20 * 1024 * 1024, null, true);
        String text = new String(bytes, StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
    }

    Object plain(String path, String method, JSONObject body) throws Exception {
        // Unencrypted with a 64 KiB cap. An empty reply is not mapped to an empty object, so
        // parsing it fails.
        byte[] bytes = exchange("/api" + path, method, body, 64 * 1024);
        return new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
    }

    Object meeting(String path, String method, JSONObject body, String meetingToken) throws Exception {
        byte[] bytes = exchange("/api" + path, method, body, 1024 * 1024, meetingToken, true);
        String text = new String(bytes, StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
    }

    private byte[] exchange(String path, String method, JSONObject body, int limit) throws Exception {
        return exchange(path, method, body, limit, null);
    }

    private byte[] exchange(String path, String method, JSONObject body, int limit, String meetingToken) throws Exception {
        return exchange(path, method, body, limit, meetingToken, false);
    }

    private byte[] exchange(String path, String method, JSONObject body, int limit,
                            String meetingToken, boolean encrypted) throws Exception {
        // prepare runs before open, so the replacement body exists before the connection. A null
        // context leaves the call unencrypted.
        ApiTransportClient.Context secure = encrypted ? transport.prepare(this, path, method, body) : null;
        if (secure != null) body = secure.body();
        HttpURLConnection connection = open(path, meetingToken);
        try {
            if (secure != null) secure.headers(connection);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                    secure == null ? "application/json; charset=utf-8"
                        : "application/vnd.qynote.aes+json");
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int code = connection.getResponseCode();
            // Error replies are read from the error stream so their JSON message can be used
            // below. If that stream is null, data stays empty.
            InputStream stream = code >= 200 && code < 300 ? connection.getInputStream()
                : connection.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (stream != null) try (InputStream input = stream) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Encrypted payloads are larger than their plaintext.
                    int cap = secure == null ? limit : limit * 4 / 3 + 1024;
                    if (data.size() + read > cap) throw new IOException("内容过大，请使用网页版处理");
                    data.write(buffer, 0, read);
                }
            }
            if (secure != null) {
                // 419 is handled before decryption: the session id goes to expire on the shared
                // transport and the caller gets a 419 HttpError.
                if (code == 419) {
                    transport.expire(secure.id);
                    throw new HttpError(419, "加密会话已更新，请重试；本机修改仍保留");
                }
                // Error bodies are decrypted too, so the message lookup below sees plaintext.
                byte[] plain = secure.decrypt(data.toByteArray(), code);
                if (plain.length > limit) throw new IOException("内容过大，请使用网页版处理");
                data.reset();
                data.write(plain);
            }
            if (code < 200 || code >= 300) {
                // A default message is chosen by code. The body's message field replaces it only
                // if the body parses as a JSON object.
                String message = code == 401 ? "登录已失效，请重新登录"
                    : code == 409 ? "其他设备已修改此笔记，请先同步；本机草稿仍保留"
                    : "请求失败（" + code + "）";
                try { message = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8))
                    .optString("message", message); } catch (Exception ignored) {}
                throw new HttpError(code, message);
            }
            return data.toByteArray();
        } finally { connection.disconnect(); }
    }

    JSONObject createNote(String id, JSONObject body) throws Exception {
        // A GET returns a note that already exists, and only a 404 leads to the PUT. A 409 on the
        // PUT is answered by fetching again, and any other status propagates.
        try { return (JSONObject) request("/notes/" + id, "GET", null); }
        catch (HttpError error) { if (error.status != 404) throw error; }
        try { return (JSONObject) request("/notes/" + id, "PUT", body); }
        catch (HttpError error) {
            if (error.status != 409) throw error;
            // A conflict means the note already exists; fetch it instead.
            return (JSONObject) request("/notes/" + id, "GET", null);
        }
    }

    JSONObject upload(String path, File file, String name, String type,
                      String meetingToken) throws Exception {
        return upload(path, file, name, type, meetingToken, false);
    }

    JSONObject uploadZip(File file, String name) throws Exception {
        return upload("/imports/batch/preview", file, name, "application/zip", null, true);
    }

    private JSONObject upload(String path, File file, String name,
        String type, String meetingToken, boolean zip) throws Exception {
        // Both bounds are exclusive, so a 0-byte file and one of exactly 209715200 bytes are
        // refused.
        if (file.length() <= 0 || file.length() >= NativeFiles.LIMIT)
            throw new IOException("文件必须大于 0 且小于 200MB");
        String boundary = "Qy" + UUID.randomUUID().toString().replace("-", "");
        String safe = NativeFiles.filename(name).replace('"', '_');
        String contentType = type != null && type.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+") ? type
            : "application/octet-stream";
        // Zip uploads first send a paths field holding the same name, then the file under files;
        // other uploads send a single file field.
        String head = (zip
            ? "--" + boundary + "\r\nContent-Disposition: form-data; name=\"paths\"\r\n\r\n"
            + safe + "\r\n" : "")
            + "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
            + (zip ? "files" : "file") + "\"; filename=\"" + safe + "\"\r\nContent-Type: " + contentType + "\r\n\r\n";
        String tail = "\r\n--" + boundary + "--\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = tail.getBytes(StandardCharsets.US_ASCII);
        HttpURLConnection connection = open("/api" + path, meetingToken);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setReadTimeout(180000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The declared length is head plus file.length() plus tail, so exactly that many bytes
            // must be written.
            connection.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(headBytes);
                try (InputStream input = new FileInputStream(file)) {
                    NativeFiles.copy(input, output, NativeFiles.LIMIT - 1);
                }
                output.write(tailBytes);
            }
            int code = connection.getResponseCode();
            // Upload does not go through exchange, so a failure is a plain IOException with no
            // status or server message.
            if (code < 200 || code >= 300) throw new IOException("上传失败（" + code + "），请检查文件大小和编辑权限");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Replies are capped at 2 MiB for zip previews and at 64 KiB otherwise.
                NativeFiles.copy(input, out, zip ? 2L * 1024 * 1024 : 64 * 1024);
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }

    void download(String path, File destination, String meetingToken) throws Exception {
        HttpURLConnection connection = open("/api" + path, meetingToken);
        // Any failure, including the size and completeness checks, deletes the destination before
        // rethrowing.
        try {
            connection.setReadTimeout(180000);
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("下载失败（" + code + "），请检查文件访问权限");
            // The length is -1 when unknown. Both checks on it are then skipped, and only the copy
            // cap bounds the file.
            long expected = connection.getContentLengthLong();
            if (expected >= NativeFiles.LIMIT) throw new IOException("文件必须小于 200MB");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(destination)) {
                long copied = NativeFiles.copy(input, output, NativeFiles.LIMIT - 1);
                if (expected >= 0 && copied != expected) throw new IOException("下载未完成，请重试");
            }
        } catch (Throwable error) { destination.delete(); throw error; }
        finally { connection.disconnect(); }
    }

    /**
     * Carries the HTTP status so callers such as createNote can branch on 404, 409 or 419.
     */
    static final class HttpError extends IOException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }
}
