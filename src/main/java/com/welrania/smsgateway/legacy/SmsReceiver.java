/*
 * Receives SMS_DELIVER, which Android sends only to the default SMS app. A verification text is
 * queued in the store for upload, bound to the SIM it arrived on; any other SMS is ignored, as
 * MmsReceiver ignores MMS. Saving runs off the main thread, like ReceiptReceiver's.
 */
package com.welrania.smsgateway.legacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import org.json.JSONObject;

public final class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) return;
        StringBuilder joined = new StringBuilder();
        for (SmsMessage message : messages) joined.append(message.getMessageBody());
        String text = joined.toString();
        if (!Protocol.verification(text)) return;
        String from = messages[0].getOriginatingAddress();
        int subscription = intent.getIntExtra("subscription", -1);
        PendingResult pending = goAsync();
        LegacyRuntime.receipts.execute(() -> {
            try {
                JSONObject active = LegacyRuntime.store.active();
                if (active == null) return;
                int slot = Build.VERSION.SDK_INT >= 22 ? SubscriptionApi22.receivingSlot(context, subscription) : 0;
                long now = LegacyRuntime.http.now();
                JSONObject body = new JSONObject().put("idempotencyKey", Protocol.hash(text)).put("from", from)
                        .put("text", text).put("simSlot", slot)
                        .put("simId", SimAccess.identity(SimAccess.lines(context, LegacyRuntime.config), slot))
                        .put("receivedAt", Protocol.iso(now));
                LegacyRuntime.store.addVerification(active, body, now);
                LegacyRuntime.log.event("verification_saved", "simSlot=" + slot);
                LegacyRuntime.kickUploads();
            } catch (Exception error) {
                LegacyRuntime.log.event("verification_save_failed", "reason=" + LegacyHttp.reason(error));
            } finally {
                pending.finish();
            }
        });
    }
}
