package com.welrania.smsgateway.legacy;

import java.io.File;

/**
 * Names the current boot, so saved elapsed-time readings are trusted only within the boot that
 * took them. A reboot ends the process, so the boot id is read once.
 */
final class CommandBoot {
    private static final String MARKER = read();

    static String marker() {
        return MARKER;
    }

    private static String read() {
        try {
            return new String(PrivateFiles.read(new File("/proc/sys/kernel/random/boot_id"), 256), Protocol.UTF8).trim();
        } catch (Exception unreadable) {
            return "";
        }
    }
}
