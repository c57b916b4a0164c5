/*
 * Turns an SMS sent or delivery broadcast into a ReceiptInbox event and saves it off the main
 * thread. Job id, token and part numbering come from intent extras. The outcome comes from the
 * broadcast result code and, for delivery reports, from the status inside the attached PDU. After
 * the event is saved, the runtime is started and both the upload and the main work loops are
 * kicked.
 */
package com.welrania.smsgateway.legacy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public final class ReceiptReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReceiptInbox.Event event = new ReceiptInbox.Event();
        event.id = intent.getStringExtra("job");
        event.token = intent.getStringExtra("token");
        // The defaults -1 and 0 fail ReceiptInbox validation, so an intent without these extras
        // ends in callback_save_failed rather than a stored receipt.
        event.part = intent.getIntExtra("part", -1);
        event.total = intent.getIntExtra("parts", 0);
        event.delivery = intent.getBooleanExtra("delivery", false);
        event.at = System.currentTimeMillis();
        int result = getResultCode();
        Integer deliveryStatus = null;
        if (event.delivery) {
            try {
                byte[] pdu = intent.getByteArrayExtra("pdu");
                SmsMessage status = pdu == null
                        ? null : SmsMessage.createFromPdu(pdu);
                // A PDU that is missing, unparsable or not a status report leaves deliveryStatus
                // null, and the outcome then rests on the result code alone.
                if (status != null && status.isStatusReportMessage()) {
                    deliveryStatus = status.getStatus();
                }
            } catch (Exception ignored) {
            }
        }
        event.outcome = event.delivery
                ? Journal.deliveryOutcome(result == Activity.RESULT_OK, deliveryStatus)
                : result == Activity.RESULT_OK ? 1 : -1;
        // An error label is set even when the outcome is success. The sent results radio off and no
        // service map to radio_off and no_service, and every other sent result maps to
        // carrier_send_failed.
        event.error = event.delivery ? "delivery_failed"
                : result == SmsManager.RESULT_ERROR_RADIO_OFF ? "radio_off"
                : result == SmsManager.RESULT_ERROR_NO_SERVICE ? "no_service" : "carrier_send_failed";
        // goAsync keeps the broadcast alive until finish runs in the finally block, whether saving
        // succeeds or fails.
        PendingResult pending = goAsync();
        LegacyRuntime.receipts.execute(() -> {
            try {
                LegacyRuntime.inbox.add(event);
                LegacyRuntime.log.event("callback_saved", "delivery="
                        + (event.delivery ? 1 : 0) + " outcome="
                        + event.outcome + " parts=" + event.total);
                LegacyRuntime.start(context);
                LegacyRuntime.kickUploads();
                LegacyRuntime.kick();
            } catch (Exception error) {
                LegacyRuntime.log.event("callback_save_failed",
                        "reason=" + LegacyHttp.reason(error));
            } finally {
                pending.finish();
            }
        });
    }
}
