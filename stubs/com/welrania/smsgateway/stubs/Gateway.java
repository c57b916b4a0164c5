/*
 * Stand-in for the SMS gateway server, which commands the phones and cannot be had here. An
 * in-process HTTP server on 127.0.0.1 serving, under /api/v1, the calls the app makes: admin login
 * for the one user given at start, device enrollment, heartbeat, profile, job claims (signed here
 * with HMAC-SHA256 keyed by the SHA-256 of the device credential), results and inbound SMS. What
 * it is sent is kept for reading back.
 */
package com.welrania.smsgateway.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gateway implements AutoCloseable {
    private static final Pattern DEVICE = Pattern.compile("/devices/([^/]+)/(heartbeat|profile|inbound-sms)");
    private static final Pattern RESULT = Pattern.compile("/device-jobs/([^/]+)/result");
    public final String email;
    public final String password;
    private final String userId = UUID.randomUUID().toString();
    private final String organizationId = UUID.randomUUID().toString();
    private final HttpServer server;
    private final Set<String> sessions = new HashSet<>();
    private final Set<String> enrollments = new HashSet<>();
    private final Map<String, String> credentials = new HashMap<>();
    private final Map<String, JSONArray> sims = new HashMap<>();
    private final Deque<JSONObject> queue = new ArrayDeque<>();
    private final Map<String, JSONObject> claims = new HashMap<>();
    private final Set<String> issuedCodes = new HashSet<>();
    /** The last result posted for each job id. */
    public final Map<String, JSONObject> results = new HashMap<>();
    public final List<JSONObject> inbound = new ArrayList<>();
    public final List<JSONObject> heartbeats = new ArrayList<>();
    /** How long a job issued from now on stays valid. */
    public volatile long lifetimeMs = 300_000;
    /** Signs jobs issued from now on with a key other than the device's. */
    public volatile boolean wrongSignature;
    /** Answers every call with 503 while set, as a gateway that is down. */
    public volatile boolean down;

    public Gateway(String email, String password) throws IOException {
        this.email = email;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
    }

    /** Queues a job for the next device that claims one. */
    public synchronized void queue(String to, String body, int simSlot, String purpose) throws Exception {
        queue.add(new JSONObject().put("to", to).put("body", body).put("simSlot", simSlot).put("purpose", purpose));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            if (down) throw new IllegalStateException("down");
            String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
            String text = read(exchange.getRequestBody());
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                reply = answer(path, body, exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("x-device-credential"));
            }
        } catch (SecurityException refused) {
            status = 401;
            reply = new JSONObject();
        } catch (IllegalStateException unavailable) {
            status = 503;
            reply = new JSONObject();
        } catch (Exception error) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(String path, JSONObject body, String authorization, String credential) throws Exception {
        if (path.equals("/admin/auth/login")) {
            if (!email.equals(body.optString("email")) || !password.equals(body.optString("password")))
                throw new SecurityException("wrong_password");
            String token = UUID.randomUUID().toString();
            sessions.add(token);
            return new JSONObject().put("token", token)
                    .put("user", new JSONObject().put("id", userId).put("organizationId", organizationId));
        }
        if (path.equals("/admin/device-enrollments")) {
            session(authorization);
            if (!organizationId.equals(body.optString("organizationId"))) throw new SecurityException("organization");
            String token = UUID.randomUUID().toString();
            enrollments.add(token);
            return new JSONObject().put("enrollmentToken", token);
        }
        if (path.equals("/admin/auth/logout")) {
            sessions.remove(session(authorization));
            return new JSONObject();
        }
        if (path.equals("/devices/enroll")) {
            if (!enrollments.remove(body.optString("enrollmentToken"))) throw new SecurityException("enrollment");
            String id = UUID.randomUUID().toString();
            credentials.put(id, UUID.randomUUID().toString());
            return new JSONObject().put("id", id).put("credential", credentials.get(id));
        }
        Matcher device = DEVICE.matcher(path);
        if (device.matches()) {
            String id = device.group(1);
            device(id, credential);
            if (device.group(2).equals("heartbeat")) {
                heartbeats.add(body);
                sims.put(id, body.getJSONArray("sims"));
                return new JSONObject();
            }
            if (device.group(2).equals("profile")) {
                return new JSONObject().put("usage", new JSONObject().put("sent", results.size()))
                        .put("wallet", new JSONObject().put("balance", 100))
                        .put("limits", new JSONObject().put("sendDelayMs", 1500))
                        .put("device", new JSONObject().put("sims", sims.getOrDefault(id, new JSONArray())));
            }
            inbound.add(body);
            return new JSONObject().put("handled", true).put("verified", issuedCodes.contains(body.optString("text")));
        }
        if (path.equals("/device-jobs/next")) {
            String id = body.getString("deviceId");
            device(id, credential);
            String claim = body.getString("claimRequestId");
            if (!claims.containsKey(claim)) {
                JSONObject next = queue.poll();
                if (next == null) return null;
                claims.put(claim, issue(next, id, credential));
            }
            return claims.get(claim);
        }
        Matcher result = RESULT.matcher(path);
        if (result.matches()) {
            for (JSONObject job : claims.values()) {
                if (job.getString("id").equals(result.group(1))) device(job.getString("deviceId"), credential);
            }
            results.put(result.group(1), body);
            return new JSONObject();
        }
        throw new IllegalArgumentException("unknown_path");
    }

    private String session(String authorization) {
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        if (!sessions.contains(token)) throw new SecurityException("session");
        return token;
    }

    private void device(String id, String credential) {
        if (credential == null || !credential.equals(credentials.get(id))) throw new SecurityException("credential");
    }

    private JSONObject issue(JSONObject next, String deviceId, String credential) throws Exception {
        long now = Instant.now().toEpochMilli();
        JSONObject job = new JSONObject(next.toString()).put("id", UUID.randomUUID().toString())
                .put("messageId", UUID.randomUUID().toString()).put("deviceId", deviceId)
                .put("issuedAt", Instant.ofEpochMilli(now).toString())
                .put("expiresAt", Instant.ofEpochMilli(now + lifetimeMs).toString());
        if ("sim_test".equals(job.getString("purpose"))) issuedCodes.add(job.getString("body"));
        String canonical = "v1\n" + job.getString("id") + "\n" + job.getString("messageId") + "\n" + deviceId + "\n"
                + job.getInt("simSlot") + "\n" + job.getString("to") + "\n" + hex(sha256(job.getString("body"))) + "\n"
                + job.getString("issuedAt") + "\n" + job.getString("expiresAt");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sha256(wrongSignature ? "another key" : credential), "HmacSHA256"));
        return job.put("commandSignature", hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] sha256(String value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format("%02x", item));
        return text.toString();
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toString(StandardCharsets.UTF_8);
    }
}
