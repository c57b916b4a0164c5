/*
 * One journal record per job in the store's "jobs" map: who sent it, its receipt token, the
 * outcome of each part (0 while unknown, 1 success, -1 failure) and the revision that the upload
 * of its result is acknowledged by.
 */
package com.welrania.smsgateway.legacy;

import android.provider.Telephony;

import org.json.JSONArray;
import org.json.JSONObject;

final class Journal {
    static JSONObject begin(JSONObject job, JSONObject account, int parts, long now) throws Exception {
        JSONArray sent = new JSONArray();
        JSONArray delivered = new JSONArray();
        for (int part = 0; part < parts; part++) {
            sent.put(0);
            delivered.put(0);
        }
        return new JSONObject().put("id", job.getString("id")).put("messageId", job.optString("messageId"))
                .put("account", Protocol.accountKey(account)).put("token", Protocol.hex(Entropy.bytes(16)))
                .put("parts", parts).put("started", now).put("submission", true).put("status", "dispatching")
                .put("error", "").put("pending", false).put("revision", 0).put("sent", sent).put("delivered", delivered);
    }

    /**
     * Each report is a new revision that still has to be uploaded. Once a part's outcome is in the
     * journal, that outcome and not the report decides the status and error.
     */
    static void report(JSONObject job, String status, String error, String at) throws Exception {
        int parts = job.getInt("parts");
        if (count(job.getJSONArray("sent"), 0) == parts && count(job.getJSONArray("delivered"), 0) == parts) {
            job.put("status", status).put("error", error);
        }
        if (at != null) job.put("at", at);
        job.put("revision", job.getLong("revision") + 1).put("pending", true);
    }

    /**
     * Records one part's sent or delivery outcome. A receipt for another token or part count, a
     * part out of range, or an outcome already recorded for that part changes nothing.
     */
    static boolean callback(JSONObject job, String token, int part, int parts, boolean delivery, int outcome, String error,
            String at) throws Exception {
        if (!job.getString("token").equals(token) || job.getInt("parts") != parts || part < 0 || part >= parts) return false;
        JSONArray outcomes = job.getJSONArray(delivery ? "delivered" : "sent");
        if (outcomes.getInt(part) != 0 || outcome == 0) return false;
        outcomes.put(part, outcome);
        JSONArray sent = job.getJSONArray("sent");
        if (!delivery && outcome < 0) job.put("status", "failed").put("error", error);
        else if (!delivery && count(sent, 1) == parts) job.put("status", "sent").put("error", "");
        if (count(sent, 0) == 0) job.put("submission", false);
        JSONArray delivered = job.getJSONArray("delivered");
        if (delivery && outcome < 0) job.put("delivery", "failed").put("error", error);
        else if (count(delivered, -1) == 0) job.put("delivery", count(delivered, 1) == parts ? "delivered" : "pending");
        job.put("at", at).put("revision", job.getLong("revision") + 1).put("pending", true);
        return true;
    }

    private static int count(JSONArray outcomes, int outcome) throws Exception {
        int count = 0;
        for (int part = 0; part < outcomes.length(); part++) if (outcomes.getInt(part) == outcome) count++;
        return count;
    }

    /** A newer revision made during the upload stays pending. */
    static void acknowledge(JSONObject job, long revision) throws Exception {
        if (job.getLong("revision") == revision) job.put("pending", false);
    }

    static JSONObject wire(JSONObject job) throws Exception {
        return new JSONObject().put("status", job.getString("status")).put("error", job.getString("error"))
                .put("delivery", job.opt("delivery")).put("parts", job.getInt("parts"))
                .put("partsSent", count(job.getJSONArray("sent"), 1))
                .put("partsDelivered", count(job.getJSONArray("delivered"), 1))
                .put("at", job.opt("at")).put("revision", job.getLong("revision"));
    }

    /**
     * 1 delivered, 0 still trying, -1 failed. Without a status report the broadcast's result
     * decides; otherwise its TP-Status does.
     */
    static int deliveryOutcome(boolean resultOk, Integer status) {
        if (status == null) return resultOk ? 1 : -1;
        if (!resultOk) return -1;
        return status < Telephony.Sms.STATUS_PENDING ? 1 : status < Telephony.Sms.STATUS_FAILED ? 0 : -1;
    }
}
