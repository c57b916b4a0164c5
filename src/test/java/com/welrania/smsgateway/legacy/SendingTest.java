/*
 * Runs the dispatch path end to end against the fake gateway under Robolectric. Jobs are queued at
 * the gateway, claimed by the runtime, checked, sent through the shadow SMS manager and reported
 * back as results. Helpers read the first posted result and can stage what an earlier tick leaves
 * behind, a job claimed and saved but not yet dispatched, so that later ticks meet a swapped SIM
 * or an expired command. Tests move time with ShadowSystemClock and poll with await, because the
 * runtime's work runs off the test thread.
 */
package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Telephony;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephony;

public class SendingTest extends Harness {
    /**
     * Returns the first posted result, or null; it reads under the gateway's lock because the
     * gateway collects results while the test polls.
     */
    private JSONObject result() {
        synchronized (gateway) {
            return gateway.results.isEmpty() ? null : gateway.results.values().iterator().next();
        }
    }

    /**
     * Polls until a result exists with the given status.
     */
    private void awaitResult(String status) throws Exception {
        await(() -> result() != null && status.equals(result().getString("status")));
    }

    /** What an earlier tick did: claim a job and save it, to be dispatched by a later tick. */
    private void claimAndSave() throws Exception {
        // Runs through the runtime's network executor as a tick would.
        on(LegacyRuntime.network, () -> {
            JSONObject active = LegacyRuntime.store.active();
            // Takes the claim id from the store and posts it to the jobs endpoint with the
            // device's credential.
            String claim = LegacyRuntime.store.claimRequest(active);
            JSONObject next = LegacyRuntime.http.request(active.getString("base"), "/device-jobs/next", "POST",
                    new JSONObject().put("deviceId", active.getString("deviceId")).put("claimRequestId", claim),
                    active.getString("credential"), null);
            // Resolves the current reference of the job's SIM slot, so the saved command remembers
            // which card it was for.
            String reference = SimAccess.reference(SimAccess.lines(app, LegacyRuntime.config), next.getInt("simSlot"));
            // Stores the job with the HTTP client's time and the elapsed clock, without
            // dispatching it.
            LegacyRuntime.store.receive(claim, active, next, reference, LegacyRuntime.http.now(), SystemClock.elapsedRealtime());
            return null;
        });
    }

    /** Ready, with a job for slot 1 saved before the card in slot 1 was swapped. */
    private void savedBeforeASimSwap() throws Exception {
        ready();
        gateway.queue("+15550001111", "for the first card", 1, "transactional");
        claimAndSave();
        // Swaps the card in slot 1 by changing its identifier after the job was saved, so the
        // saved reference no longer matches.
        app.getSharedPreferences("legacy_identifiers", Context.MODE_PRIVATE).edit().putString("test_sim_1", "another card").commit();
    }

    @Test
    public void jobQueuedAtTheGatewayComesBackSentAndDelivered() throws Exception {
        // The full path through the screen: log in, start sending, accept the default SMS request,
        // then start the service from the intent the screen started.
        LegacyActivity activity = open();
        logIn(activity, PASSWORD);
        assertTrue(screen(activity).contains("Logged in"));
        click(activity, "Start sending");
        click(activity, "Default SMS app");
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        ServiceController<LegacyService> service =
                Robolectric.buildService(LegacyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        gateway.queue("+15550001111", "Hello from the gateway", 1, "transactional");
        // Each poll moves the shadow clock 500 ms so timed steps can fire; polling stops once the
        // result reports delivered.
        await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return result() != null && "delivered".equals(result().optString("delivery"));
        });
        assertEquals("sent", result().getString("status"));
        assertEquals(1, result().getInt("partsDelivered"));
        assertTrue(screen(activity).contains("Ready"));
        service.destroy();
    }

    @Test
    public void heartbeatReportsTheDeviceAndTheProfileIsKept() throws Exception {
        // Sticky battery broadcast with level 45 of scale 50, expected in the heartbeat as 90
        // percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        login();
        tick();
        JSONObject heartbeat = gateway.heartbeats.get(0);
        assertEquals("0.1.4-android5", heartbeat.getString("appVersion"));
        // Both SIM lines are reported; readiness is false and nothing is pending, since only login
        // was done.
        assertEquals(2, heartbeat.getJSONArray("sims").length());
        assertFalse(heartbeat.getJSONObject("sendReadiness").getBoolean("ready"));
        assertEquals(0, heartbeat.getJSONObject("dispatchState").getInt("pendingCommands"));
        assertEquals(90, heartbeat.getInt("batteryPercent"));
        // The profile returned by the gateway is kept for the view, with its two SIMs.
        assertEquals(2, view().profile.getJSONObject("device").getJSONArray("sims").length());
        assertTrue(view().connected);
    }

    @Test
    public void changedSimExpiredAndWronglySignedCommandsAreRefusedAndReported() throws Exception {
        // The saved job's slot now holds another card, so the tick refuses it and reports
        // sim_changed_before_dispatch.
        savedBeforeASimSwap();
        tick();
        awaitResult("failed");
        assertEquals("sim_changed_before_dispatch", result().getString("error"));

        gateway.results.clear();
        // A 5 s lifetime and then 10 s on the clock before the tick leave the saved command past
        // expiresAt.
        gateway.lifetimeMs = 5_000;
        gateway.queue("+15550001111", "too late", 2, "transactional");
        claimAndSave();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        tick();
        awaitResult("failed");
        assertEquals("expired_command", result().getString("error"));

        gateway.results.clear();
        gateway.lifetimeMs = 300_000;
        // The gateway signs the next job wrongly; it is refused and never stored, so commandCount
        // is 0.
        gateway.wrongSignature = true;
        gateway.queue("+15550001111", "forged", 2, "transactional");
        tick();
        awaitResult("failed");
        assertEquals("invalid_signature", result().getString("error"));
        assertEquals(0, LegacyRuntime.store.commandCount());
    }

    @Test
    public void failedUploadIsDeferredAndResumedWhenTheNetworkReturns() throws Exception {
        savedBeforeASimSwap();
        // With the gateway down, the refused job's result stays in the backlog.
        gateway.down = true;
        tick();
        assertEquals(1, LegacyRuntime.store.backlog());
        gateway.down = false;
        // An upload tick right after recovery does not post it yet.
        on(LegacyRuntime.uploads, () -> { LegacyRuntime.uploadTick(); return null; });
        assertNull(result());
        // The network-change notice resumes uploads, which post the result and then empty the
        // backlog.
        LegacyRuntime.networkChanged();
        awaitResult("failed");
        await(() -> LegacyRuntime.store.backlog() == 0);
    }

    @Test
    public void networkChangesAreLoggedAndKickTheLoops() throws Exception {
        login();
        ServiceController<LegacyService> service = Robolectric.buildService(LegacyService.class).create();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Drops the active network and broadcasts the change; the outage is logged with reason
        // no_network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Renders once so the log and view are read after the broadcast was handled.
        screen(open());
        assertTrue(LegacyRuntime.log.read().contains("[connection_outage] layer=network reason=no_network"));
        assertEquals("no_network", view().reason);
        // Restoring the network logs a retry wakeup, and the recovery follows later, which is why
        // it is awaited.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        screen(open());
        assertTrue(LegacyRuntime.log.read().contains("[network_retry_wakeup]"));
        await(() -> LegacyRuntime.log.read().contains("[connection_recovered] layer=network"));
        service.destroy();
    }

    @Test
    public void releaseBuildSendsThroughSmsManagerAndReceiptsReachTheJournal() throws Exception {
        // Sets up the release build, so sending goes through SmsManager, where the shadow captures
        // it.
        release();
        ShadowSmsManager.TextMultipartParams sent = dispatch("transactional");
        assertEquals("+15550001111", sent.getDestinationAddress());
        assertEquals("Hello over the radio", sent.getParts().get(0));
        // The sent PendingIntent carries the job id in its job extra.
        String id = shadowOf(sent.getSentIntents().get(0)).getSavedIntent().getStringExtra("job");

        // Fires the sent and delivery callbacks as the radio would, both with RESULT_OK.
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        sent.getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
        screen(open());
        await(() -> {
            // Receipts land in the inbox; each poll drains the inbox into the store until the job
            // reads delivered.
            LegacyRuntime.inbox.drain(LegacyRuntime.store);
            return "delivered".equals(LegacyRuntime.store.job(id).optString("delivery"));
        });
        assertEquals("sent", LegacyRuntime.store.job(id).getString("status"));
    }
}
