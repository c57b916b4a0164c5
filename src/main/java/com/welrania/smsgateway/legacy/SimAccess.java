/*
 * Enumerates the device's active SIM lines, gives each a stable stored identifier, lists why
 * sending is not ready, and dispatches a multipart SMS behind a chain of checks. The lines method
 * feeds both reasons and send. send compares the lines its caller captured earlier with a fresh
 * call to lines, so a change of slot, subscription or id aborts the send. Identifiers live in the
 * private preferences file "legacy_identifiers", which storedId and androidId share, and each is
 * created once and then reused. Every refusal in send is thrown as NotDispatched, always before
 * the platform send call.
 */
package com.welrania.smsgateway.legacy;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class SimAccess {
    /**
     * Asks the PackageManager about this package's own name, so any Context works here, not only
     * an Activity.
     */
    static boolean granted(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean defaultRole(Context context) {
        return SmsRoleApi19.isDefault(context);
    }

    static Intent roleIntent(Context context) {
        return SmsRoleApi19.intent(context);
    }

    /**
     * Returns the identifier stored under key, or creates one with Entropy.simId on first use.
     * commit writes synchronously, so a failed write throws instead of returning an id that would
     * differ on the next call.
     */
    static String storedId(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("legacy_identifiers", Context.MODE_PRIVATE);
        String value = settings.getString(key, null);
        if (value != null) return value;
        value = Entropy.simId();
        if (!settings.edit().putString(key, value).commit()) throw new IllegalStateException("identifier_storage_failed");
        return value;
    }

    /**
     * Uses the system ANDROID_ID only when it is exactly 16 hex digits and not the one rejected
     * value. It is lower-cased with the US locale so that case never yields two ids. Otherwise 8
     * random bytes are passed through Protocol.hex and kept under "device".
     */
    static String androidId(Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (value != null && value.matches("[0-9a-fA-F]{16}") && !value.equalsIgnoreCase("9774d56d682e549c"))
            return value.toLowerCase(Locale.US);
        SharedPreferences settings = context.getSharedPreferences("legacy_identifiers", Context.MODE_PRIVATE);
        String existing = settings.getString("device", null);
        if (existing != null) return existing;
        String generated = Protocol.hex(Entropy.bytes(8));
        if (!settings.edit().putString("device", generated).commit()) throw new IllegalStateException("identifier_storage_failed");
        return generated;
    }

    /**
     * Builds an 8-4-4-4-12 layout from the first 32 characters of the hash. Character 12 is
     * replaced by '4' and character 16 by 'a', so the same package and androidId always give the
     * same value. The hash must be at least 32 characters long or substring throws.
     */
    static String installationId(Context context) throws Exception {
        String digest = Protocol.hash(context.getPackageName() + "|" + androidId(context));
        return digest.substring(0, 8) + "-" + digest.substring(8, 12) + "-4" +
            digest.substring(13, 16) + "-a" + digest.substring(17, 20) + "-" + digest.substring(20, 32);
    }

    static List<Line> lines(Context context, LegacyConfig config) {
        List<Line> lines = new ArrayList<>();
        if (!config.supports(Build.VERSION.SDK_INT)) return lines;
        // Debug lines need no permission. Slot 1 is always present, slot 2 only from API 22, and
        // slot 1 is marked logical only below 22, which mirrors the single-SIM path further down.
        if (config.debug) {
            lines.add(new Line(1, 1, storedId(context, "test_sim_1"), "Synthetic", null, Build.VERSION.SDK_INT < 22));
            if (Build.VERSION.SDK_INT >= 22)
                lines.add(new Line(2, 2, storedId(context, "test_sim_2"), "Synthetic", null, false));
            return lines;
        }
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) return lines;
        // From API 22 the subscription API lists the lines. Below it, only the default SIM is
        // reported, with subscription -1, and only when its state is READY.
        if (Build.VERSION.SDK_INT >= 22) return SubscriptionApi22.lines(context);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY)
            lines.add(new Line(1, -1, storedId(context, "default_sms_channel"), telephony.getSimOperatorName(), null, true));
        return lines;
    }

    /**
     * Collects every blocking reason instead of stopping at the first, so an empty list means
     * ready. Debug mode waives the SMS and phone permission checks but never the operational,
     * default-role, SIM or receipt checks.
     */
    static List<String> reasons(Context context, LegacyConfig config, boolean operational, boolean consented, List<Line> lines, boolean receiptsClear) {
        List<String> reasons = new ArrayList<>();
        if (!operational) reasons.add("operational_disabled");
        if (!defaultRole(context)) reasons.add("default_sms_missing");
        if (!config.debug && (!granted(context, Manifest.permission.SEND_SMS) ||
                !granted(context, Manifest.permission.RECEIVE_SMS))) reasons.add("sms_permission_missing");
        if (!config.debug && !granted(context, Manifest.permission.READ_PHONE_STATE)) reasons.add("phone_permission_missing");
        // Consent is missing when the user has not agreed, or, outside debug, when realSms is off.
        if (!consented || (!config.debug && !config.realSms)) reasons.add("consent_missing");
        if (lines.isEmpty()) reasons.add("no_active_sim");
        if (!receiptsClear) reasons.add("receipt_backlog");
        return reasons;
    }

    /**
     * send takes the text split from here but sizes its PendingIntent lists from the job's "parts"
     * field, so the two counts are expected to match.
     */
    static ArrayList<String> parts(String body) {
        return SmsManager.getDefault().divideMessage(body);
    }

    static String identity(List<Line> lines, int slot) {
        for (Line line : lines) if (line.slot == slot) return line.id;
        return null;
    }

    static String reference(List<Line> lines, int slot) {
        // For example, id "abc" with subscription 3 gives "abc:3". The result is null when no line
        // has that slot.
        for (Line line : lines) if (line.slot == slot) return line.id + ":" + line.subscription;
        return null;
    }

    static void send(Context context, JSONObject command, JSONObject job, List<Line> previous, long deadline)
            throws Exception {
        LegacyConfig config = LegacyRuntime.config;
        if (!config.realSms || config.debug || LegacyRuntime.stopRequested)
            throw new NotDispatched("send_precondition_failed_before_dispatch");
        if (!defaultRole(context) || !granted(context, Manifest.permission.SEND_SMS))
            throw new NotDispatched("send_precondition_failed_before_dispatch");
        Line selected = null;
        // When previous holds several lines with the requested slot, the last one wins.
        for (Line line : previous) if (line.slot == command.getInt("simSlot")) selected = line;
        boolean unchanged = false;
        // unchanged becomes true only if a freshly enumerated line matches the remembered one on
        // slot, subscription and id, so a swapped or removed SIM aborts the send.
        for (Line current : lines(context, config))
            if (selected != null && current.slot == selected.slot &&
                    current.subscription == selected.subscription && current.id.equals(selected.id)) unchanged = true;
        if (!unchanged || selected == null) throw new NotDispatched("sim_changed_before_dispatch");
        ArrayList<String> parts = parts(command.getString("body"));
        ArrayList<PendingIntent> sent = intents(context, job, false);
        ArrayList<PendingIntent> delivered = intents(context, job, true);
        // The deadline and stop flag are checked after the intents are built, just before locking,
        // to keep the gap before dispatch short.
        if (SystemClock.elapsedRealtime() >= deadline) throw new NotDispatched("command_expired_before_dispatch");
        if (LegacyRuntime.stopRequested) throw new NotDispatched("send_precondition_failed_before_dispatch");
        // The inbox is drained into the store under both locks, so the SIM-lock test and the send
        // see the same store state. Locks are taken inbox first, then store; taking them in the
        // opposite order elsewhere could deadlock. A purpose of "sim_test" skips the lock test.
        synchronized (LegacyRuntime.inbox) {
            LegacyRuntime.inbox.drain(LegacyRuntime.store);
            synchronized (LegacyRuntime.store) {
                if (!"sim_test".equals(command.optString("purpose")) &&
                        LegacyRuntime.store.simLocked(LegacyRuntime.store.account(job.getString("account")), selected.id))
                    throw new NotDispatched("sim_locked_before_dispatch");
                if (Build.VERSION.SDK_INT >= 22) {
                    SubscriptionApi22.send(selected.subscription, command.getString("to"), parts, sent, delivered);
                } else {
                    SmsManager.getDefault().sendMultipartTextMessage(command.getString("to"), null, parts, sent, delivered);
                }
            }
        }
    }

    /**
     * Each part gets a distinct data URI built from the job id, the delivered flag and the part
     * index, so PendingIntents sharing request code 0 do not collapse into one. For example, job
     * "j1" with 2 parts gives sent URIs ending "j1/false/0" and "j1/false/1". FLAG_UPDATE_CURRENT
     * refreshes the extras when the same job is sent again.
     */
    private static ArrayList<PendingIntent> intents(Context context, JSONObject job, boolean delivered) throws Exception {
        ArrayList<PendingIntent> result = new ArrayList<>();
        for (int part = 0; part < job.getInt("parts"); part++)
            result.add(PendingIntent.getBroadcast(context, 0, new Intent(context,
                ReceiptReceiver.class).setData(Uri.parse("welrania-legacy://receipt/" +
                    job.getString("id") + "/" + delivered + "/" + part)).putExtra("job", job.getString("id"))
                    .putExtra("token", job.getString("token")).putExtra("part", part)
                    .putExtra("parts", job.getInt("parts")).putExtra("delivery", delivered),
                PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /**
     * A snapshot of one SIM line at enumeration time; send compares slot, subscription and id
     * between snapshots to detect changes.
     */
    static final class Line {
        final int slot;
        final int subscription;
        final String id;
        final String operator;
        final String number;
        final boolean logical;
        Line(int slot, int subscription, String id, String operator, String number, boolean logical) {
            this.slot = slot;
            this.subscription = subscription;
            this.id = id;
            this.operator = operator;
            this.number = number;
            this.logical = logical;
        }
        /**
         * Sends id under both "iccid" and "simId", and reports an empty operator as "Unknown";
         * operator must be non-null. msisdn is included only for 8 to 15 digits with an optional
         * leading plus.
         */
        JSONObject wire() throws Exception {
            JSONObject wire = new JSONObject().put("slot", slot).put("iccid", id).put("simId", id)
                .put("operator", operator.length() == 0 ? "Unknown" : operator).put("state", "active");
            if (number != null && number.matches("\\+?[0-9]{8,15}")) wire.put("msisdn", number);
            return wire;
        }
    }

    /**
     * Every throw of this type in send comes before the platform send call, so it marks a command
     * that handed nothing to SmsManager.
     */
    static final class NotDispatched extends Exception {
        final String reason;
        NotDispatched(String reason) {
            super(reason);
            this.reason = reason;
        }
    }
}
