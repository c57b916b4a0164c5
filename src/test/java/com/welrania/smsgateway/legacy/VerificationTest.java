/*
 * Feeds incoming SMS to the app as SMS_DELIVER broadcasts and checks the verification flow. A
 * sim_test job sends a code, the matching incoming text is uploaded once and acknowledged, and
 * other texts are ignored. While a code is awaited, the SIM refuses ordinary jobs but still sends
 * sim_test ones.
 */
package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class VerificationTest extends Harness {
    /**
     * The expected code text; deliver() packs it into the incoming message.
     */
    private static final String CODE = "WELRANIA-AUTO-VERIFY:abcdefghijklmnopqrstuvwxyz012_-5";

    /** An SMS_DELIVER broadcast as the radio hands it on: one GSM 7-bit SMS-DELIVER PDU. */
    private void deliver(String text) throws Exception {
        // Fixed header bytes come first, then the text packed by the platform's GSM 7-bit packer.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0x00, 0x04, 0x0b, (byte) 0x91, 0x51, 0x55, 0x00, 0x10, 0x11, (byte) 0xf1, 0x00, 0x00});
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        // Broadcasts only to this package with format 3gpp and subscription 7, then runs the main
        // looper and settles so the receiver's work finishes before the checks.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName())
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp").putExtra("subscription", 7));
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    @Test
    public void verificationSmsIsUploadedAndAcknowledgedAndOtherSmsIgnored() throws Exception {
        ready();
        // Queues a sim_test job carrying the code and lets a tick send it, so the app waits for
        // this code to come back.
        gateway.queue("+15550001111", CODE, 1, "sim_test");
        tick();
        await(() -> !gateway.results.isEmpty());
        withSim();
        // A non-matching text first, then the code; only the code must be uploaded.
        deliver("Hello, not a code");
        deliver(CODE);
        await(() -> LegacyRuntime.log.read().contains("[verification_acknowledged] accepted=1"));
        assertEquals(1, gateway.inbound.size());
        JSONObject body = gateway.inbound.get(0);
        assertEquals(CODE, body.getString("text"));
        assertEquals("+15550001111", body.getString("from"));
        assertEquals(1, body.getInt("simSlot"));
        // simId must equal the identity of slot 1's line.
        assertEquals(SimAccess.identity(SimAccess.lines(app, LegacyRuntime.config), 1), body.getString("simId"));
        // Once acknowledged, nothing awaits verification any more.
        assertTrue(LegacyRuntime.store.verification(LegacyRuntime.http.now()).isEmpty());
    }

    @Test
    public void waitingVerificationLocksItsSimForOrdinaryJobsOnly() throws Exception {
        release();
        // The test expects that, after this delivery, slot 1 is locked for ordinary jobs.
        deliver(CODE);
        SimAccess.NotDispatched locked = null;
        try {
            dispatch("transactional");
        } catch (SimAccess.NotDispatched refused) {
            locked = refused;
        }
        // A transactional dispatch is refused with sim_locked_before_dispatch, while a sim_test
        // one still goes out.
        assertEquals("sim_locked_before_dispatch", locked.reason);
        assertEquals("+15550001111", dispatch("sim_test").getDestinationAddress());
    }
}
