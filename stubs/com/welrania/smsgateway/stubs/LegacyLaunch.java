/*
 * The start: runs the app on Robolectric, its Android host here, against the gateway and device
 * stand-ins, with the debug build's settings pointing at the gateway stand-in, and prints the
 * screen. Run it with: mvn -B -q test -Dtest=LegacyLaunch
 */
package com.welrania.smsgateway.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welrania.smsgateway.legacy.LegacyActivity;
import com.welrania.smsgateway.legacy.LegacyConfig;
import com.welrania.smsgateway.legacy.LegacyRuntime;
import com.welrania.smsgateway.legacy.LegacyService;
import com.welrania.smsgateway.legacy5.BuildConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LegacyLaunch {
    @Test
    public void launch() throws Exception {
        try (Gateway gateway = new Gateway("operator@example.org", "operator-password")) {
            System.out.println("Gateway stand-in: " + gateway.baseUrl() + "  user: " + gateway.email + " / " + gateway.password);
            DeviceStandIns.install(true);
            Application app = RuntimeEnvironment.getApplication();
            LegacyRuntime.configure(app, new LegacyConfig(gateway.baseUrl(), BuildConfig.REGISTRATION_URL, BuildConfig.LEGACY_VARIANT,
                    BuildConfig.VERSION_NAME, 21, 35, true, false, true));
            LegacyActivity activity = Robolectric.buildActivity(LegacyActivity.class).setup().get();
            Intent started = shadowOf(app).getNextStartedService();
            ServiceController<LegacyService> service = Robolectric.buildService(LegacyService.class, started).create().startCommand(0, 1);
            for (int second = 0; second < 3; second++) {
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            System.out.println("Screen of the running app:\n" + screen(activity));
            service.destroy();
        }
    }

    /** The screen's text, top to bottom, with each text field shown by its hint. */
    public static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), screen);
        return screen.toString();
    }

    private static void print(View view, StringBuilder screen) {
        if (view instanceof EditText) screen.append("[").append(((EditText) view).getHint()).append("]\n");
        else if (view instanceof TextView) screen.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) print(((ViewGroup) view).getChildAt(child), screen);
        }
    }
}
