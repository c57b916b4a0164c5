package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrania.smsgateway.legacy5.BuildConfig;
import com.welrania.smsgateway.stubs.DeviceStandIns;
import com.welrania.smsgateway.stubs.Gateway;
import com.welrania.smsgateway.stubs.LegacyLaunch;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Runs the app as a debug build against the gateway and device stand-ins. The runtime's state is
 * static and outlives a test, as it would outlive an activity, so each test starts its clock an
 * hour past the last one's, as a later boot of the same device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String EMAIL = "operator@example.org";
    static final String PASSWORD = "operator-password";
    private static int runs;
    Application app;
    Gateway gateway;

    @Before
    public void startDevice() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofHours(++runs));
        DeviceStandIns.install(keystore());
        app = RuntimeEnvironment.getApplication();
        gateway = new Gateway(EMAIL, PASSWORD);
        LegacyRuntime.configure(app, debug(gateway.baseUrl()));
    }

    @After
    public void stopDevice() throws Exception {
        settle();
        gateway.close();
    }

    boolean keystore() {
        return true;
    }

    static LegacyConfig debug(String url) {
        return new LegacyConfig(url, BuildConfig.REGISTRATION_URL, BuildConfig.LEGACY_VARIANT, BuildConfig.VERSION_NAME, 21, 35, true, false, true);
    }

    /** Waits until every runtime executor has run what was queued on it, twice over. */
    static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            for (ExecutorService executor : new ExecutorService[]{LegacyRuntime.receipts, LegacyRuntime.network, LegacyRuntime.uploads}) {
                executor.submit(() -> { }).get();
            }
        }
    }

    static <T> T on(ExecutorService executor, Callable<T> work) throws Exception {
        return executor.submit(work).get();
    }

    static void tick() throws Exception {
        on(LegacyRuntime.network, () -> { LegacyRuntime.tick(); return null; });
        settle();
    }

    void login() throws Exception {
        on(LegacyRuntime.network, () -> { LegacyRuntime.login(EMAIL, PASSWORD); return null; });
    }

    /** Logged in, sending started and this app the default SMS app: ready to send. */
    void ready() throws Exception {
        login();
        on(LegacyRuntime.network, () -> {
            LegacyRuntime.store.enable(true);
            LegacyRuntime.stopRequested = false;
            return null;
        });
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    /** One SIM, in slot 1 as subscription 7. */
    void withSim() {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0)
                        .setIccId("8949000000000000001").setCarrierName("Carrier").buildSubscriptionInfo());
    }

    /** Ready to send as the release build does, through SmsManager on the SIM of withSim. */
    void release() throws Exception {
        ready();
        LegacyRuntime.configure(app, new LegacyConfig(gateway.baseUrl(), "", BuildConfig.LEGACY_VARIANT, BuildConfig.VERSION_NAME, 21, 35, false, true, false));
        withSim();
    }

    /** Starts a job in the journal and sends it, as dispatchSaved does in a release build. */
    ShadowSmsManager.TextMultipartParams dispatch(String purpose) throws Exception {
        JSONObject active = LegacyRuntime.store.active();
        JSONObject job = new JSONObject().put("id", UUID.randomUUID().toString()).put("messageId", UUID.randomUUID().toString())
                .put("to", "+15550001111").put("body", "Hello over the radio").put("simSlot", 1).put("purpose", purpose);
        LegacyRuntime.store.begin(job, active, 1, LegacyRuntime.http.now());
        SimAccess.send(app, job, LegacyRuntime.store.job(job.getString("id")), SimAccess.lines(app, LegacyRuntime.config),
                SystemClock.elapsedRealtime() + 60_000);
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).getLastSentMultipartTextMessageParams();
    }

    static LegacyRuntime.Snapshot view() throws Exception {
        LegacyRuntime.refresh();
        settle();
        return LegacyRuntime.view;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int round = 0; round < 200 && !condition.call(); round++) {
            Thread.sleep(50);
            settle();
        }
        assertTrue(condition.call());
    }

    static LegacyActivity open() {
        return Robolectric.buildActivity(LegacyActivity.class).setup().get();
    }

    static void type(Activity activity, String hint, String text) {
        ((TextView) find(activity.getWindow().getDecorView(), hint)).setText(text);
    }

    static void logIn(Activity activity, String password) throws Exception {
        type(activity, "Email", EMAIL);
        type(activity, "Password", password);
        click(activity, "Log in");
    }

    static void click(Activity activity, String label) throws Exception {
        find(activity.getWindow().getDecorView(), label).performClick();
        settle();
    }

    /** The screen's text once its 2 s refresh has shown the runtime's current state. */
    static String screen(Activity activity) throws Exception {
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            settle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return LegacyLaunch.screen(activity);
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText()) || label.contentEquals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                View found = find(((ViewGroup) view).getChildAt(child), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
