/*
 * Passes this build's fixed settings to the shared legacy runtime once, when the application
 * process starts.
 */
package com.welrania.smsgateway.legacy5;

import android.app.Application;

import com.welrania.smsgateway.legacy.LegacyConfig;
import com.welrania.smsgateway.legacy.LegacyRuntime;

public final class LegacyApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver in the process, so
        // the runtime is configured with these values before other components start.
        LegacyRuntime.configure(this, new LegacyConfig(BuildConfig.GATEWAY_BASE_URL, BuildConfig.REGISTRATION_URL, BuildConfig.LEGACY_VARIANT, BuildConfig.VERSION_NAME,
            BuildConfig.SUPPORTED_MIN_API, BuildConfig.SUPPORTED_MAX_API,
            BuildConfig.ALLOW_TEST_HTTP, BuildConfig.REAL_SMS_ENABLED, BuildConfig.DEBUG));
    }
}
