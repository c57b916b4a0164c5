package com.welrania.smsgateway.legacy;

import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Protocol {
    static final String VERIFY = "^WELRANIA-AUTO-VERIFY:[A-Za-z0-9_-]{32}$";
    static final Charset UTF8 = Charset.forName("UTF-8");

    private Protocol() {}

    static byte[] sha(byte[] input) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(input);
    }

    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            output.append(Character.forDigit((item >> 4) & 15, 16));
            output.append(Character.forDigit(item & 15, 16));
        }
        return output.toString();
    }

    static String hash(String value) throws Exception {
        return hex(sha(value.getBytes(UTF8)));
    }

    static String iso(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    static long parseTime(String value) {
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?Z")) {
            throw new IllegalArgumentException("invalid_time");
        }
        int fraction = value.indexOf('.');
        String normalised = value;
        if (fraction >= 0) {
            // Pad or truncate the fractional part to exactly milliseconds.
            String digits = value.substring(fraction + 1, value.length() - 1) + "000";
            normalised = value.substring(0, fraction) + "." + digits.substring(0, 3) + "Z";
        }
        SimpleDateFormat format = new SimpleDateFormat(
                fraction < 0 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(normalised, position);
        if (parsed == null || position.getIndex() != normalised.length()) {
            throw new IllegalArgumentException("invalid_time");
        }
        return parsed.getTime();
    }

    static boolean uuid(String value) {
        return value != null && value.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    static void requireEndpoint(String rawUrl, boolean debug,
            boolean testHttp) {
        URI validated = URI.create(rawUrl);
        boolean loopback = "localhost".equals(validated.getHost())
                || "127.0.0.1".equals(validated.getHost())
                || "10.0.2.2".equals(validated.getHost());
        if (validated.getHost() == null || validated.getUserInfo() != null
                || validated.getFragment() != null || validated.getQuery() != null) {
            throw new IllegalArgumentException("invalid_endpoint");
        }
        if (debug && !loopback) {
            throw new IllegalArgumentException("debug_requires_local_gateway");
        }
        if (!"https".equals(validated.getScheme()) && (
                !debug
                        || !testHttp || !loopback || !"http".equals(validated.getScheme()))) {
            throw new IllegalArgumentException("https_required");
        }
    }

    static String canonical(JSONObject job) throws Exception {
        return "v1\n" + job.getString("id") + "\n" + job.getString("messageId") + "\n"
                + job.getString("deviceId") + "\n" + job.getInt("simSlot") + "\n"
                + job.getString("to") + "\n" + hash(job.getString("body")) + "\n"
                + job.getString("issuedAt") + "\n" + job.getString("expiresAt");
    }

    static String signature(JSONObject job, String credential) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sha(credential.getBytes(UTF8)), "HmacSHA256"));
        return hex(mac.doFinal(canonical(job).getBytes(UTF8)));
    }

    static void verifyAuthenticity(JSONObject job, JSONObject identity) throws Exception {
        if (!uuid(job.optString("id")) || !uuid(job.optString("messageId"))
                || !job.optString("deviceId").equals(identity.getString("deviceId"))) {
            throw new IllegalArgumentException("wrong_device");
        }
        if (!job.optString("to").matches("\\+?[0-9]{8,15}") || job.optString("body").length() < 1
                || job.optString("body").length() > 1600 || job.optInt("simSlot") < 1
                || job.optInt("simSlot") > 2) {
            throw new IllegalArgumentException("invalid_command");
        }
        if (parseTime(job.getString("expiresAt")) <= parseTime(job.getString("issuedAt"))) {
            throw new IllegalArgumentException("invalid_time_range");
        }
        String claimed = job.optString("commandSignature");
        if (!claimed.matches("[0-9a-f]{64}") || !MessageDigest.isEqual(
                signature(job, identity.getString("credential")).getBytes(UTF8),
                claimed.getBytes(UTF8))) {
            throw new IllegalArgumentException("invalid_signature");
        }
    }

    static void verify(JSONObject job, JSONObject identity, long now) throws Exception {
        verifyAuthenticity(job, identity);
        if (parseTime(job.getString("expiresAt")) <= now) throw new IllegalArgumentException("expired_command");
        if (parseTime(job.getString("issuedAt")) > now + 60_000L) throw new IllegalArgumentException("future_command");
    }

    static String accountKey(JSONObject identity) throws Exception {
        return hash(identity.getString("base") + "\u0000" + identity.getString("userId")
                + "\u0000" + identity.getString("deviceId"));
    }

    static boolean verification(String value) {
        return value != null && value.matches(VERIFY);
    }
}
