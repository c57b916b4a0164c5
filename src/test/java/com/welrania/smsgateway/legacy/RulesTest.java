/*
 * Checks the rules that gateway jobs depend on, using plain in-memory JSON: CryptoBox sealing, the
 * CommandState claim and saved-command bookkeeping, Journal per-part counting and reporting,
 * Protocol signature and time checks, and the protocol filter in ModernSocket. The helpers build
 * an account, a job signed with that account's credential, and a saved envelope for that job. All
 * times are offsets from the fixed instant NOW, so every expected time value can be worked out
 * exactly.
 */
package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: sealed boxes, saved commands, the journal and signed commands. */
public class RulesTest {
    /**
     * Fixed base instant in epoch milliseconds; every issuedAt, expiresAt and clock reading in
     * these tests is an offset from it, so NOW + 60_000 is one minute later.
     */
    private static final long NOW = Protocol.parseTime("2026-12-16T12:00:00Z");

    /**
     * The credential is built from the device id, so accounts with different ids also sign
     * differently.
     */
    private static JSONObject account(String deviceId) throws Exception {
        return new JSONObject().put("base", "http://127.0.0.1/api/v1").put("userId", "user").put("deviceId", deviceId)
                .put("credential", "credential-" + deviceId);
    }

    /**
     * Builds a job for the account's device with fresh random ids, SIM slot 1, and the given issue
     * and expiry times, then signs it with the account's credential.
     */
    private static JSONObject job(JSONObject account, String issuedAt, String expiresAt) throws Exception {
        JSONObject job = new JSONObject().put("id", UUID.randomUUID().toString()).put("messageId", UUID.randomUUID().toString())
                .put("deviceId", account.getString("deviceId")).put("simSlot", 1).put("to", "+15550001111").put("body", "Hello")
                .put("issuedAt", issuedAt).put("expiresAt", expiresAt);
        // The signature covers the job as built so far and is then stored inside it, so changing
        // any field afterwards makes authenticity checks fail, as the forged-body case shows.
        return job.put("commandSignature", Protocol.signature(job, account.getString("credential")));
    }

    /** The envelope of a job received for account, saved at NOW with the given elapsed time and boot. */
    private static JSONObject saved(JSONObject account, long elapsed, String boot) throws Exception {
        JSONObject root = new JSONObject();
        JSONObject job = job(account, Protocol.iso(NOW), Protocol.iso(NOW + 60_000));
        // Claim first and then hand the same claim back with the job; received stores the job
        // under slot reference sim:1 along with wall time NOW, the given elapsed time and the boot
        // id.
        CommandState.received(root, CommandState.claim(root, account), account, job, "sim:1", NOW, elapsed, boot);
        // The envelope of the only pending command.
        return CommandState.pending(root).get(0);
    }

    @Test
    public void cryptoBoxRefusesAChangedByteAnotherKeyAndAShortBox() throws Exception {
        // A 64-byte random key; the wrong-key case below uses a fresh random one.
        byte[] key = Entropy.bytes(64);
        byte[] box = CryptoBox.encrypt("state".getBytes(Protocol.UTF8), key, new Entropy());
        assertArrayEquals("state".getBytes(Protocol.UTF8), CryptoBox.decrypt(box, key));
        // Flipping one bit in the first byte, at offset 20 or in the last byte must each make
        // decryption fail, so tampering anywhere in the box is caught.
        for (int index : new int[]{0, 20, box.length - 1}) {
            byte[] changed = box.clone();
            changed[index] ^= 1;
            assertThrows(SecurityException.class, () -> CryptoBox.decrypt(changed, key));
        }
        assertThrows(SecurityException.class, () -> CryptoBox.decrypt(box, Entropy.bytes(64)));
        // An arbitrary 40-byte box must also be refused rather than decoded.
        assertThrows(SecurityException.class, () -> CryptoBox.decrypt(new byte[40], key));
    }

    @Test
    public void claimIsReusedUntilItsReplyAndThenMustMatch() throws Exception {
        JSONObject root = new JSONObject();
        JSONObject first = account("device-a");
        // The claim id stays in root until a reply consumes it, so asking again for the same
        // account returns the same id.
        String claim = CommandState.claim(root, first);
        assertEquals(claim, CommandState.claim(root, first));
        // Claiming for another device yields a different id.
        assertNotEquals(claim, CommandState.claim(root, account("device-b")));
        // Reads whatever claim root now holds for the first account after the other device's
        // claim.
        String current = CommandState.claim(root, first);
        // A reply carrying any other claim id throws SecurityException; the stored claim survives,
        // as the next line shows.
        assertThrows(SecurityException.class, () -> CommandState.received(root, "another", first, null, null, NOW, 0, "boot"));
        // A reply with no job still consumes the claim: the claim key is removed and no command is
        // stored.
        CommandState.received(root, current, first, null, null, NOW, 0, "boot");
        assertFalse(root.has("claim"));
        assertEquals(0, CommandState.commands(root).length());
        // Replaying a consumed claim is refused, so one claim yields at most one stored reply.
        assertThrows(SecurityException.class, () -> CommandState.received(root, current, first, null, null, NOW, 0, "boot"));
    }

    @Test
    public void savedCommandKeepsItsTimeAcrossElapsedTimeAndIsReanchoredAfterAReboot() throws Exception {
        JSONObject account = account("device-a");
        JSONObject envelope = saved(account, 5_000, "boot-1");
        assertTrue(CommandState.belongs(envelope, account));
        assertFalse(CommandState.belongs(envelope, account("device-b")));
        // The deadline is kept on the elapsed-time clock: saved at elapsed 5,000 with expiry
        // 60,000 ms after NOW gives 5,000 + 60,000 = 65,000.
        assertEquals(65_000, envelope.getLong("deadline"));
        // Within the same boot, wall time is rebuilt from elapsed time: NOW + (15,000 − 5,000) =
        // NOW + 10,000.
        assertEquals(NOW + 10_000, CommandState.now(envelope, 15_000, "boot-1"));
        assertFalse(CommandState.needsClock(envelope, "boot-1"));
        // Under another boot id the saved elapsed anchor is no longer comparable, so the envelope
        // needs a fresh wall clock.
        assertTrue(CommandState.needsClock(envelope, "boot-2"));
        // Re-anchoring at wall time NOW + 20,000 and elapsed 1,000 moves the deadline to 1,000 +
        // (60,000 − 20,000) = 41,000.
        CommandState.anchor(envelope, NOW + 20_000, 1_000, "boot-2");
        assertFalse(CommandState.needsClock(envelope, "boot-2"));
        assertEquals(41_000, envelope.getLong("deadline"));
        // After the reboot, wall time again follows elapsed time: NOW + 20,000 + (2,000 − 1,000) =
        // NOW + 21,000.
        assertEquals(NOW + 21_000, CommandState.now(envelope, 2_000, "boot-2"));
    }

    @Test
    public void commandIsRejectedWhenItsSlotLostOrChangedItsLine() throws Exception {
        JSONObject account = account("device-a");
        JSONObject envelope = saved(account, 0, "boot");
        // The reference recorded at receipt, sim:1, still matches, so there is no rejection.
        assertNull(CommandState.rejection(envelope, account, "sim:1", 0, "boot"));
        assertEquals("sim_changed_before_dispatch", CommandState.rejection(envelope, account, "other:1", 0, "boot"));
        // A slot with no reference at all also counts as changed.
        assertEquals("sim_changed_before_dispatch", CommandState.rejection(envelope, account, null, 0, "boot"));
    }

    @Test
    public void journalRecordsEachPartOnceAndSummarisesSentAndDelivery() throws Exception {
        JSONObject account = account("device-a");
        // Journal record for a two-part message begun at NOW; begin creates a 32-hex-digit token
        // that every callback must carry.
        JSONObject record = Journal.begin(job(account, Protocol.iso(NOW), Protocol.iso(NOW + 60_000)), account, 2, NOW);
        String token = record.getString("token");
        assertTrue(token.matches("[0-9a-f]{32}"));
        // Each of these returns false: a token that is not the record's, a part count of 3 against
        // the recorded 2, and part index 2, which lies outside 0..1.
        assertFalse(Journal.callback(record, "0123456789abcdef0123456789abcdef", 0, 2, false, 1, "", "at"));
        assertFalse(Journal.callback(record, token, 0, 3, false, 1, "", "at"));
        assertFalse(Journal.callback(record, token, 2, 2, false, 1, "", "at"));
        // Part 0 sent with outcome 1 is accepted even though error text is passed; while part 1 is
        // outstanding, status stays dispatching and submission stays true.
        assertTrue(Journal.callback(record, token, 0, 2, false, 1, "carrier_send_failed", "at"));
        // The same part and kind a second time returns false, so a duplicate callback is not
        // counted again.
        assertFalse(Journal.callback(record, token, 0, 2, false, 1, "carrier_send_failed", "at"));
        assertEquals("dispatching", record.getString("status"));
        assertTrue(record.getBoolean("submission"));
        // With both parts sent, status becomes sent, the error passed with the success is cleared
        // and submission turns false.
        assertTrue(Journal.callback(record, token, 1, 2, false, 1, "carrier_send_failed", "at"));
        assertEquals("sent", record.getString("status"));
        assertEquals("", record.getString("error"));
        assertFalse(record.getBoolean("submission"));
        // A delivery receipt for part 0 alone leaves delivery pending.
        assertTrue(Journal.callback(record, token, 0, 2, true, 1, "delivery_failed", "at"));
        assertEquals("pending", record.getString("delivery"));
        // An outcome of 0 for part 1's delivery is not accepted.
        assertFalse(Journal.callback(record, token, 1, 2, true, 0, "delivery_failed", "at"));
        // Part 1 delivered; the record takes this later callback's time.
        assertTrue(Journal.callback(record, token, 1, 2, true, 1, "delivery_failed", "later"));
        // The wire form counts 2 parts sent and 2 delivered, and revision 4 matches the four
        // callbacks that returned true.
        JSONObject wire = Journal.wire(record);
        assertEquals("delivered", wire.getString("delivery"));
        assertEquals(2, wire.getInt("partsSent"));
        assertEquals(2, wire.getInt("partsDelivered"));
        assertEquals("later", wire.getString("at"));
        assertEquals(4, wire.getInt("revision"));
    }

    @Test
    public void journalReportsFailuresAndAcknowledgesOnlyTheUploadedRevision() throws Exception {
        JSONObject account = account("device-a");
        JSONObject record = Journal.begin(job(account, Protocol.iso(NOW), Protocol.iso(NOW + 60_000)), account, 2, NOW);
        String token = record.getString("token");
        // A failed first part (outcome −1) fails the whole message at once with its error, even
        // though part 1 is still due.
        Journal.callback(record, token, 0, 2, false, -1, "radio_off", "at");
        assertEquals("failed", record.getString("status"));
        assertEquals("radio_off", record.getString("error"));
        // A later success for part 1 does not lift the failure.
        Journal.callback(record, token, 1, 2, false, 1, "carrier_send_failed", "at");
        assertEquals("failed", record.getString("status"));
        // A failed delivery sets delivery to failed and replaces error with the delivery error.
        Journal.callback(record, token, 1, 2, true, -1, "delivery_failed", "at");
        assertEquals("failed", record.getString("delivery"));
        assertEquals("delivery_failed", record.getString("error"));
        // The revision as it stood when an upload would have been taken.
        long uploaded = record.getLong("revision");
        // The report changes the record again, so its revision moves past the uploaded value.
        Journal.report(record, "failed", "radio_off", null);
        // Acknowledging the older revision leaves pending set, because the change made after it
        // has not been uploaded.
        Journal.acknowledge(record, uploaded);
        assertTrue(record.getBoolean("pending"));
        Journal.acknowledge(record, record.getLong("revision"));
        assertFalse(record.getBoolean("pending"));
    }

    @Test
    public void submissionReportAfterAReceiptKeepsTheReceiptsStatus() throws Exception {
        JSONObject account = account("device-a");
        JSONObject sent = Journal.begin(job(account, Protocol.iso(NOW), Protocol.iso(NOW + 60_000)), account, 1, NOW);
        // A one-part message reaches sent through its receipt before any report arrives.
        Journal.callback(sent, sent.getString("token"), 0, 1, false, 1, "", "at");
        // A later submission report of sent with dispatch_pending does not replace the receipt's
        // status or its empty error.
        Journal.report(sent, "sent", "dispatch_pending", null);
        assertEquals("sent", sent.getString("status"));
        assertEquals("", sent.getString("error"));
        JSONObject failed = Journal.begin(job(account, Protocol.iso(NOW), Protocol.iso(NOW + 60_000)), account, 1, NOW);
        // Likewise, a failed receipt stays failed with its own error when a sent report follows.
        Journal.callback(failed, failed.getString("token"), 0, 1, false, -1, "radio_off", "at");
        Journal.report(failed, "sent", "dispatch_pending", null);
        assertEquals("failed", failed.getString("status"));
        assertEquals("radio_off", failed.getString("error"));
    }

    @Test
    public void deliveryOutcomeFollowsTheResultAndTheStatusReport() {
        // With no status report the result flag alone decides: true gives 1 and false gives −1.
        assertEquals(1, Journal.deliveryOutcome(true, null));
        assertEquals(-1, Journal.deliveryOutcome(false, null));
        // A false result gives −1 even when a status report is present.
        assertEquals(-1, Journal.deliveryOutcome(false, 0x00));
        // With a true result, report value 0x1f maps to 1, 0x20 to 0 and 0x40 to −1; these are the
        // boundaries tested.
        assertEquals(1, Journal.deliveryOutcome(true, 0x1f));
        assertEquals(0, Journal.deliveryOutcome(true, 0x20));
        assertEquals(-1, Journal.deliveryOutcome(true, 0x40));
    }

    @Test
    public void commandMustBeSignedForThisDeviceAndWithinItsTime() throws Exception {
        JSONObject account = account("device-a");
        JSONObject job = job(account, Protocol.iso(NOW), Protocol.iso(NOW + 60_000));
        // Accepted one millisecond before expiresAt.
        Protocol.verify(job, account, NOW + 59_999);
        // At exactly expiresAt the command already counts as expired, so the end of the window is
        // exclusive.
        String expired = assertThrows(IllegalArgumentException.class, () -> Protocol.verify(job, account, NOW + 60_000)).getMessage();
        assertEquals("expired_command", expired);
        // A clock 60,001 ms before issuedAt is refused as a command from the future.
        String future = assertThrows(IllegalArgumentException.class, () -> Protocol.verify(job, account, NOW - 60_001)).getMessage();
        assertEquals("future_command", future);
        // Copies the job and changes its body while keeping the old signature; the authenticity
        // check must fail.
        String forged = assertThrows(IllegalArgumentException.class,
                () -> Protocol.verifyAuthenticity(new JSONObject(job.toString()).put("body", "Changed"), account)).getMessage();
        assertEquals("invalid_signature", forged);
        // The same device id with another credential also fails, so the signature is tied to the
        // credential.
        JSONObject other = account("device-a").put("credential", "another credential");
        assertEquals("invalid_signature", assertThrows(IllegalArgumentException.class, () -> Protocol.verifyAuthenticity(job, other)).getMessage());
    }

    @Test
    public void wrappedSocketWithOlderDefaultsIsRestrictedToModernProtocols() throws Exception {
        // A real platform socket whose enabled protocols are set to include older versions.
        SSLSocket delegate = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
        String[] defaults = {"TLSv1", "TLSv1.1", "TLSv1.2"};
        delegate.setEnabledProtocols(defaults);
        ModernSocket socket = new ModernSocket(delegate);
        // A request for TLSv1.2 reaches the delegate unchanged.
        socket.setEnabledProtocols(new String[] {"TLSv1.2"});
        assertArrayEquals(new String[] {"TLSv1.2"}, delegate.getEnabledProtocols());
        // Resets the delegate to the older defaults before the second request.
        delegate.setEnabledProtocols(defaults);
        // A request for TLSv1.1 alone still leaves only TLSv1.2 enabled on the delegate, so the
        // older protocol is not passed through.
        socket.setEnabledProtocols(new String[] {"TLSv1.1"});
        assertArrayEquals(new String[] {"TLSv1.2"}, delegate.getEnabledProtocols());
    }
}
