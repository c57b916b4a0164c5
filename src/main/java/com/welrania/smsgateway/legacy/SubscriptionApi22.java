/*
 * Reads active SIM subscriptions into SimAccess.Line records, sends multipart texts through a
 * chosen subscription, and maps a subscription id back to a one-based slot. Lines are kept only
 * for slots 1 and 2, with at most one per slot and one per card fingerprint. If a
 * SecurityException is thrown, lines returns whatever it had collected before the failure and
 * receivingSlot returns 0.
 */
package com.welrania.smsgateway.legacy;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SubscriptionApi22 {
    static List<SimAccess.Line> lines(Context context) {
        List<SimAccess.Line> result = new ArrayList<SimAccess.Line>();
        try {
            SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> active = manager == null ? null : manager.getActiveSubscriptionInfoList();
            if (active != null) {
                Set<Integer> slots = new HashSet<Integer>();
                Set<String> cards = new HashSet<String>();
                for (SubscriptionInfo item : active) {
                    // Slot indexes become one-based, so index 0 becomes slot 1, while an index of
                    // -1 gives 0 and is skipped below.
                    int slot = item.getSimSlotIndex() + 1;
                    // slots.add returns false for a slot already seen, so only the first
                    // subscription listed for each slot is kept.
                    if (slot < 1 || slot > 2 || !slots.add(slot)) {
                        continue;
                    }
                    String fingerprint = item.getIccId();
                    // An ICCID that is missing or not 10 to 32 digits is replaced by
                    // SimAccess.storedId for a key such as subscription_3.
                    if (fingerprint == null || !fingerprint.matches("[0-9]{10,32}")) {
                        fingerprint = SimAccess.storedId(context, "subscription_" + item.getSubscriptionId());
                    }
                    // Skips a second subscription whose fingerprint matches one already added.
                    if (!cards.add(fingerprint)) {
                        continue;
                    }
                    String carrier = item.getCarrierName() == null ? "Unknown" : item.getCarrierName().toString();
                    result.add(new SimAccess.Line(
                            slot,
                            item.getSubscriptionId(),
                            fingerprint,
                            carrier,
                            item.getNumber(),
                            false
                    ));
                }
            }
        } catch (SecurityException ignored) {
            return result;
        }
        return result;
    }

    static void send(
            int subscriptionId,
            String destination,
            ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents
    ) {
        SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                .sendMultipartTextMessage(destination, null, parts, sentIntents, deliveryIntents);
    }

    static int receivingSlot(Context context, int subscriptionId) {
        try {
            SubscriptionManager manager = (SubscriptionManager) context.getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE
            );
            SubscriptionInfo info = manager == null ? null : manager.getActiveSubscriptionInfo(subscriptionId);
            // Gives 0 when the manager or the subscription info is missing, and otherwise the
            // one-based slot.
            return info == null ? 0 : info.getSimSlotIndex() + 1;
        } catch (SecurityException ignored) {
            return 0;
        }
    }
}
