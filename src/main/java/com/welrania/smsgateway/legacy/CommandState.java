/*
 * Saved commands inside the store's decrypted root. A claim id is kept in root.claim until the
 * reply to that claim is received, so a claim whose reply was lost asks again with the same id.
 * Each received job is saved as an envelope under root.commands[jobId] with the server time and
 * elapsed time of its arrival, the boot it arrived in and its deadline in elapsed time.
 */
package com.welrania.smsgateway.legacy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class CommandState {
    static String claim(JSONObject root, JSONObject account) throws Exception {
        String key = Protocol.accountKey(account);
        JSONObject claim = root.optJSONObject("claim");
        if (claim == null || !key.equals(claim.optString("account"))) {
            claim = new JSONObject().put("id", UUID.randomUUID().toString()).put("account", key);
            root.put("claim", claim);
        }
        return claim.getString("id");
    }

    static void received(JSONObject root, String claimId, JSONObject account, JSONObject job, String reference, long now,
            long elapsed, String boot) throws Exception {
        JSONObject claim = root.optJSONObject("claim");
        if (claim == null || !claim.getString("id").equals(claimId)) throw new SecurityException("claim_mismatch");
        root.remove("claim");
        if (job == null) return;
        JSONObject envelope = new JSONObject().put("job", job).put("account", Protocol.accountKey(account))
                .put("reference", reference);
        anchor(envelope, now, elapsed, boot);
        commands(root).put(job.getString("id"), envelope);
    }

    static JSONObject commands(JSONObject root) throws Exception {
        JSONObject commands = root.optJSONObject("commands");
        if (commands == null) {
            commands = new JSONObject();
            root.put("commands", commands);
        }
        return commands;
    }

    static List<JSONObject> pending(JSONObject root) throws Exception {
        List<JSONObject> pending = new ArrayList<>();
        JSONObject commands = commands(root);
        Iterator<String> ids = commands.keys();
        while (ids.hasNext()) pending.add(SecureStore.copy(commands.getJSONObject(ids.next())));
        return pending;
    }

    static boolean belongs(JSONObject envelope, JSONObject account) throws Exception {
        return envelope.getString("account").equals(Protocol.accountKey(account));
    }

    /** Elapsed time saved under another boot says nothing about the time now. */
    static boolean needsClock(JSONObject envelope, String boot) {
        return !boot.equals(envelope.optString("boot"));
    }

    static void anchor(JSONObject envelope, long now, long elapsed, String boot) throws Exception {
        long remaining = Protocol.parseTime(envelope.getJSONObject("job").getString("expiresAt")) - now;
        envelope.put("now", now).put("elapsed", elapsed).put("boot", boot).put("deadline", elapsed + remaining);
    }

    /** Server time now, from the server time and elapsed time saved with the envelope. */
    static long now(JSONObject envelope, long elapsed, String boot) throws Exception {
        return envelope.getLong("now") + elapsed - envelope.getLong("elapsed");
    }

    /** Refuses a job whose slot now has no line, or another line than at claim. */
    static String rejection(JSONObject envelope, JSONObject account, String reference, long elapsed, String boot) {
        return reference == null || !reference.equals(envelope.optString("reference"))
                ? "sim_changed_before_dispatch" : null;
    }
}
