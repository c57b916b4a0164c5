package com.welrania.smsgateway.legacy;

/**
 * One build's settings, handed to LegacyRuntime.configure by the application.
 */
public final class LegacyConfig {
    final String baseUrl;
    final String registrationUrl;
    final String variant;
    final String version;
    final int minApi;
    final int maxApi;
    final boolean testHttp;
    final boolean realSms;
    final boolean debug;

    public LegacyConfig(String baseUrl, String registrationUrl, String variant, String version, int minApi, int maxApi,
            boolean testHttp, boolean realSms, boolean debug) {
        this.baseUrl = baseUrl;
        this.registrationUrl = registrationUrl;
        this.variant = variant;
        this.version = version;
        this.minApi = minApi;
        this.maxApi = maxApi;
        this.testHttp = testHttp;
        this.realSms = realSms;
        this.debug = debug;
    }

    boolean supports(int sdk) {
        return minApi <= sdk && sdk <= maxApi;
    }

    /** The appVersion sent on enroll and heartbeat, for example "0.1.4-android5". */
    String wireVersion() {
        return version + "-" + variant;
    }
}
