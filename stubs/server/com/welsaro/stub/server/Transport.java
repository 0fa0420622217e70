/*
 * Backend stand-in, encrypted transport: the server side of the app's ApiTransportClient. Serves
 * the RSA key and makes sessions (RSA-OAEP SHA-256 wrapped AES-256 keys), opens each sealed
 * request (AES-GCM, AAD from the raw request target) and seals each reply in the {v,iv,encoding,data}
 * envelope, gzip for large ones. A session lives 15 minutes with no request cap; an unknown or old
 * session, a time more than 300 s off, a replayed nonce or a bad tag is answered 419.
 */
package com.welsaro.stub.server;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class Transport {
    private static final long LIFETIME = 15 * 60_000, SKEW = 300_000;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair rsa;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private record Session(byte[] key, boolean gzip, long created, Set<String> nonces) {}
    /** An opened request: its session, AAD and plaintext ("" without body, "null" for a null body). */
    record Opened(Session session, String aad, byte[] plain) {}

    Transport(Server server) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rsa = generator.generateKeyPair();
        } catch (Exception error) { throw new IllegalStateException(error); }
        server.add("GET", "/transport/key", Server.Kind.PLAIN, true, call -> new JSONObject()
            .put("version", 1).put("publicKey", b64(rsa.getPublic().getEncoded())));
        server.add("POST", "/transport/session", Server.Kind.PLAIN, true, call -> {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] key;
            try { key = cipher.doFinal(Base64.getDecoder().decode(call.body().getString("key"))); }
            catch (Exception error) { throw new Server.Fail(400, "加密会话无效"); }
            if (key.length != 32) throw new Server.Fail(400, "加密会话无效");
            long now = System.currentTimeMillis();
            sessions.values().removeIf(session -> now - session.created > LIFETIME);
            byte[] id = new byte[24]; random.nextBytes(id);
            String sessionId = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
            sessions.put(sessionId, new Session(key, call.body().optBoolean("gzip"), now, new HashSet<>()));
            return new JSONObject().put("id", sessionId).put("serverTime", now);
        });
    }

    void expireAll() { sessions.clear(); }

    Opened open(Headers headers, String method, String target, byte[] body) {
        String id = headers.getFirst("X-Qy-Session"), nonce = headers.getFirst("X-Qy-Nonce");
        String time = headers.getFirst("X-Qy-Time"), proof = headers.getFirst("X-Qy-Proof");
        try {
            Session session = sessions.get(id);
            long now = System.currentTimeMillis();
            if (session == null || now - session.created > LIFETIME || Math.abs(now - Long.parseLong(time)) > SKEW)
                throw new IllegalStateException();
            byte[] iv = Base64.getDecoder().decode(nonce);
            if (iv.length != 12 || (iv[0] & 0x80) != 0) throw new IllegalStateException();
            String sealed = proof != null ? proof
                : new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("data");
            String aad = "QY1\n" + id + "\n" + method + "\n" + target + "\n" + nonce + "\n" + time;
            byte[] plain = crypt(Cipher.DECRYPT_MODE, session.key, iv, aad + "\nrequest", Base64.getDecoder().decode(sealed));
            synchronized (session.nonces) { if (!session.nonces.add(nonce)) throw new IllegalStateException(); }
            return new Opened(session, aad, plain);
        } catch (Exception error) {
            throw new Server.Fail(419, "加密会话已失效");
        }
    }

    byte[] seal(Opened request, int status, byte[] plain) {
        try {
            boolean gzip = request.session.gzip && plain.length > 1024;
            if (gzip) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(packed)) { out.write(plain); }
                plain = packed.toByteArray();
            }
            byte[] iv = new byte[12]; random.nextBytes(iv); iv[0] |= (byte) 0x80;
            byte[] data = crypt(Cipher.ENCRYPT_MODE, request.session.key, iv,
                request.aad + "\nresponse\n" + status + (gzip ? "\ngzip" : ""), plain);
            return new JSONObject().put("v", 1).put("iv", b64(iv)).put("encoding", gzip ? "gzip" : "identity")
                .put("data", b64(data)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, String aad, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(data);
    }

    private static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
}
