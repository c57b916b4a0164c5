/*
 * Drives LegacyActivity under Robolectric through the Harness helpers and checks the rendered
 * screen text for login, the sending switch, the default SMS request, logout, the diagnostics log
 * and the register link. Tests that need background work build LegacyService from the intent the
 * screen started, wait on the fake gateway, and destroy the service at the end.
 */
package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;

public class ScreenTest extends Harness {
    @Test
    public void launcherOpensTheScreenWhichStartsTheServiceAndItsLoops() throws Exception {
        login();
        // The launcher entry must resolve to LegacyActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LegacyActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through its lifecycle, during which the activity starts the
        // service checked next.
        LegacyActivity activity = Robolectric.buildActivity(LegacyActivity.class, launch).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LegacyService.class.getName(), started.getComponent().getClassName());
        // Creates and starts the service from that very intent, with flags 0 and start id 1.
        ServiceController<LegacyService> service = Robolectric.buildService(LegacyService.class, started).create().startCommand(0, 1);
        // A heartbeat at the fake gateway shows the service loop has run at least once.
        await(() -> !gateway.heartbeats.isEmpty());
        String screen = screen(activity);
        // Logged in but sending is off, so operational_disabled is the reason shown.
        assertTrue(screen.contains(EMAIL + "\nConnected\nSending disabled\nNot ready: operational_disabled"));
        assertTrue(screen.contains("SIM 1: Synthetic"));
        assertTrue(screen.contains("[runtime_started]"));
        service.destroy();
    }

    @Test
    public void logInEnrollsTheDeviceAndRefusesAWrongPasswordOrAnEmptyField() throws Exception {
        LegacyActivity activity = open();
        // A wrong password and an empty one both end in authentication_rejected.
        logIn(activity, "not the password");
        assertTrue(screen(activity).contains("authentication_rejected"));
        logIn(activity, "");
        assertTrue(screen(activity).contains("authentication_rejected"));
        logIn(activity, PASSWORD);
        assertTrue(screen(activity).contains("Logged in"));
        assertTrue(screen(activity).startsWith(EMAIL));
        // ISO_8859_1 maps each byte to one char, so any plain copy of the email in the saved state
        // file would show up in this search.
        byte[] state = Files.readAllBytes(new File(app.getFilesDir(), "legacy-state.enc").toPath());
        assertFalse(new String(state, StandardCharsets.ISO_8859_1).contains(EMAIL));
        // A successful login also starts the service.
        assertEquals(LegacyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sendingSwitchGivesAndWithdrawsTheOperatorsConsent() throws Exception {
        login();
        LegacyActivity activity = open();
        // Before any change, all three reasons are listed in this order.
        assertTrue(screen(activity).contains("Not ready: operational_disabled, default_sms_missing, consent_missing"));
        // Start sending gives consent and enables sending, leaving only the default SMS reason.
        click(activity, "Start sending");
        String started = screen(activity);
        assertTrue(started.contains("Sending enabled\nNot ready: default_sms_missing\n"));
        assertTrue(started.contains("Stop sending"));
        click(activity, "Stop sending");
        assertTrue(screen(activity).contains("Sending disabled\nNot ready: operational_disabled, default_sms_missing\n"));
        // Stopping also raises the runtime's stop-request flag.
        assertTrue(LegacyRuntime.stopRequested);
    }

    @Test
    public void defaultSmsRequestOnceAcceptedClearsItsReason() throws Exception {
        login();
        LegacyActivity activity = open();
        click(activity, "Default SMS app");
        // The button launches the platform's change-default request rather than making the change
        // itself.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        // The reason remains until the default package actually changes.
        assertTrue(screen(activity).contains("default_sms_missing"));
        // Simulates the user accepting by making the requested package the default; the next
        // render no longer lists the reason.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertFalse(screen(activity).contains("default_sms_missing"));
    }

    @Test
    public void logOutClearsTheAccountAndTheServiceIdles() throws Exception {
        ready();
        ServiceController<LegacyService> service = Robolectric.buildService(LegacyService.class).create();
        LegacyActivity activity = open();
        click(activity, "Log out");
        String screen = screen(activity);
        assertTrue(screen.contains("Logged out"));
        assertTrue(screen.startsWith("Not logged in\n"));
        // Logout clears both the enabled flag and consent.
        assertFalse(LegacyRuntime.store.enabled() || LegacyRuntime.store.consent());
        // One tick after logout is enough for the service to stop itself.
        tick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void diagnosticsKeepTheLast300FilteredLines() throws Exception {
        // Logs 310 numbered events, then one containing the email and one whose type has spaces.
        for (int line = 0; line < 310; line++) LegacyRuntime.log.event("test_event", "line=" + line);
        LegacyRuntime.log.event("test_event", "email=" + EMAIL + " password");
        LegacyRuntime.log.event("Not a type", "");
        String[] lines = LegacyRuntime.log.read().split("\n");
        // Only the newest 300 lines are kept: of line=0 to line=309 the first ten fall off, so the
        // oldest kept is line=10, and neither of the last two events was appended.
        assertEquals(300, lines.length);
        assertTrue(lines[0].endsWith("[test_event] line=10"));
        assertTrue(lines[299].endsWith("[test_event] line=309"));
        // The screen shows the log, including its newest line.
        assertTrue(screen(open()).contains("[test_event] line=309\n"));
    }

    @Test
    public void registerOpensTheRegistrationPage() throws Exception {
        LegacyActivity activity = open();
        click(activity, "Register");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The view intent targets exactly the configured registration URL.
        assertEquals(Uri.parse(LegacyRuntime.config.registrationUrl), page.getData());
    }
}
