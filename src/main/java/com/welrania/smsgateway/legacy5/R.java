package com.welrania.smsgateway.legacy5;

public final class R {
    private R() {
    }
}
