package com.welrania.smsgateway.legacy;

import java.io.File;

/**
 * Names the current boot, so saved elapsed-time readings are trusted only within the boot that
 * took them.
 */
final class CommandBoot {
    static String marker() {
        try {
            return new String(PrivateFiles.read(new File("/proc/sys/kernel/random/boot_id"), 256), Protocol.UTF8).trim();
        } catch (Exception unreadable) {
            return "";
        }
    }
}
