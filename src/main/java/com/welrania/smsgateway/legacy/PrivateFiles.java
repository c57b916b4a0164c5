/*
 * Reads small files under a hard size limit and replaces files by writing a staging copy and
 * renaming it over the target. On each write the staging copy is first made readable and writable
 * by its owner only, then synced to disk before the rename.
 */
package com.welrania.smsgateway.legacy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class PrivateFiles {
    static byte[] read(File file, int limit) throws IOException {
        // The up-front length check rejects large files cheaply, and the per-chunk check below
        // still enforces the limit if the file grows while it is being read. Exactly limit bytes
        // is accepted.
        if (file.length() > limit) throw new IOException("file_limit");
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                if (output.size() + length > limit) throw new IOException("file_limit");
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    static void write(File destination, byte[] bytes) throws IOException {
        File staging = new File(destination.getPath() + ".partial");
        FileOutputStream output = new FileOutputStream(staging);
        try {
            // All read and write permission is cleared first, then granted again to the owner
            // only, before any content is written.
            staging.setReadable(false, false);
            staging.setWritable(false, false);
            staging.setReadable(true, true);
            staging.setWritable(true, true);
            output.write(bytes);
            output.getFD().sync();
        } finally {
            output.close();
        }
        // If the rename fails, the ".partial" file is left in place and the destination is not
        // changed.
        if (!staging.renameTo(destination)) throw new IOException("atomic_replace_failed");
    }
}
