package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Telephony;

import com.welrania.smsgateway.legacy5.LegacyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The app as shipped: the release build, created by Android from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shippedBuildStopsOnAnUnsupportedPlatformAndSendsNothing() throws Exception {
        assertTrue(app instanceof LegacyApplication);
        assertEquals("0.1.4-android5", LegacyRuntime.config.wireVersion());
        LegacyRuntime.start(app);
        assertNull(shadowOf(app).getNextStartedService());
        ServiceController<LegacyService> service = Robolectric.buildService(LegacyService.class).create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        LegacyRuntime.tick();
        assertEquals("", LegacyRuntime.log.read());
    }

    @Test
    public void defaultSmsPlumbingIsDeclaredAndStaysIdle() throws Exception {
        PackageManager packages = app.getPackageManager();
        Uri address = Uri.parse("smsto:+15550001111");
        assertEquals(LegacyActivity.class.getName(),
                packages.resolveActivity(new Intent(Intent.ACTION_SENDTO, address), 0).activityInfo.name);
        assertEquals(RespondService.class.getName(), packages.queryIntentServices(
                new Intent("android.intent.action.RESPOND_VIA_MESSAGE", address), 0).get(0).serviceInfo.name);
        Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message");
        assertEquals(MmsReceiver.class.getName(), packages.queryBroadcastReceivers(mms, 0).get(0).activityInfo.name);
        assertEquals(SmsReceiver.class.getName(), packages.queryBroadcastReceivers(
                new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0).get(0).activityInfo.name);

        ServiceController<RespondService> respond = Robolectric.buildService(RespondService.class).create();
        assertEquals(Service.START_NOT_STICKY, respond.get().onStartCommand(new Intent(), 0, 1));
        assertTrue(shadowOf(respond.get()).isStoppedBySelf());
        new MmsReceiver().onReceive(app, mms);
        assertEquals("", LegacyRuntime.log.read());
    }
}
