package com.welrania.smsgateway.legacy;

import java.security.SecureRandom;

/**
 * The app's one source of randomness, passed wherever a SecureRandom is wanted.
 */
final class Entropy extends SecureRandom {
    static byte[] bytes(int count) {
        byte[] value = new byte[count];
        new Entropy().nextBytes(value);
        return value;
    }

    /** A new random SIM id: 32 lowercase hex digits. */
    static String simId() {
        return Protocol.hex(bytes(16));
    }
}
