package com.welrania.smsgateway.legacy;

public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        public static int isrg_roots = 0x7f010000;
    }
}
