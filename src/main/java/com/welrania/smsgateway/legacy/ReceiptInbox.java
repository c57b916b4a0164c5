/*
 * Stores receipt events as one encrypted file each under the app's files directory, then later
 * replays them to a SecureStore. add validates and serialises an event, derives a per-event file
 * name so that repeats are ignored, and encrypts the bytes with a key derived from the event's
 * token. drain reads the files oldest first, uses each file name to find the job, decrypts with
 * that job's stored token, hands the event to store.callback and deletes the file. Both are
 * synchronized on the inbox, so adding and draining never overlap.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

final class ReceiptInbox {
    private final File directory;

    ReceiptInbox(Context context) {
        this.directory = new File(context.getFilesDir(), "legacy-receipts");
    }

    /**
     * Derives a 64-byte SHA-512 digest from the 32-hex token with a fixed prefix. A malformed
     * token is rejected before any hashing happens.
     */
    static byte[] keys(String token) throws Exception {
        if (token == null || !token.matches("[0-9a-f]{32}")) {
            throw new SecurityException("invalid_receipt_key");
        }
        return MessageDigest.getInstance("SHA-512")
                .digest(("WelraNia-Legacy-Receipt-v1:" + token)
                        .getBytes(Protocol.UTF8));
    }

    /**
     * Enforces the receipt rules: id is a UUID, token is 32 lowercase hex, 0 <= part < total <=
     * 100, and outcome is -1, 0 or 1.
     */
    static byte[] encode(Event event) throws Exception {
        if (!Protocol.uuid(event.id)
                || event.token == null
                || !event.token.matches("[0-9a-f]{32}")
                || event.part < 0
                || event.total < 1
                || event.total > 100
                || event.part >= event.total
                || event.outcome < -1
                || event.outcome > 1) {
            throw new SecurityException("invalid_receipt");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeUTF(event.id);
        data.writeUTF(event.token);
        data.writeInt(event.part);
        data.writeInt(event.total);
        data.writeBoolean(event.delivery);
        data.writeInt(event.outcome);
        data.writeLong(event.at);
        data.writeUTF(event.error == null ? "" : event.error);
        data.flush();
        // writeUTF stores a 2-byte length before each string. The fixed part is 38 (id) + 34
        // (token) + 12 (three ints) + 1 + 8 + 2 = 95 bytes, so the error text may take at most 125
        // encoded bytes before this limit is hit.
        if (output.size() > 220) {
            throw new SecurityException("receipt_too_large");
        }
        return output.toByteArray();
    }

    static Event decode(byte[] plaintext) throws Exception {
        DataInputStream data = new DataInputStream(
                new ByteArrayInputStream(plaintext));
        Event event = new Event();
        event.id = data.readUTF();
        event.token = data.readUTF();
        event.part = data.readInt();
        event.total = data.readInt();
        event.delivery = data.readBoolean();
        event.outcome = data.readInt();
        event.at = data.readLong();
        event.error = data.readUTF();
        // Any trailing bytes after the last field reject the record, and re-running encode then
        // applies the same field rules to decoded data.
        if (data.available() != 0) throw new SecurityException("invalid_receipt");
        // Re-validate the decoded fields.
        encode(event);
        return event;
    }

    synchronized void add(Event event) throws Exception {
        byte[] plaintext = encode(event);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("receipt_directory");
        }
        // Only id, token, part, delivery and outcome go into the name, so the same report arriving
        // again, even with a different time or error, maps to the existing file and is dropped.
        String digest = Protocol.hash(event.id + "|" + event.token + "|"
                + event.part + "|" + event.delivery + "|" + event.outcome);
        File file = new File(directory, event.id + "." + digest + ".enc");
        if (file.exists()) return;
        // This cap applies only to new files; a duplicate returns above before the count is taken.
        if (count() >= 10_000) throw new IOException("receipt_storage_full");
        byte[] encrypted = CryptoBox.encrypt(plaintext, keys(event.token),
                new Entropy());
        PrivateFiles.write(file, encrypted);
    }

    int count() {
        File[] files = directory.listFiles((folder, name) ->
                name.endsWith(".enc"));
        return files == null ? 0 : files.length;
    }

    synchronized void drain(SecureStore store) throws Exception {
        File[] files = directory.listFiles((folder, name) ->
                name.endsWith(".enc"));
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(left.lastModified(), right.lastModified());
            }
        });
        int processed = 0;
        for (File file : files) {
            String name = file.getName();
            // File names look like "<36-char uuid>.<64 hex>.enc", so the first 36 characters are
            // the job id. Any exception here or below stops the whole drain and leaves the
            // remaining files for the next call.
            String id = name.length() > 36 ? name.substring(0, 36) : "";
            if (!Protocol.uuid(id)) throw new SecurityException("invalid_receipt_file");
            JSONObject job = store.job(id);
            // A receipt whose job the store no longer knows is deleted without a callback.
            if (job == null) {
                if (!file.delete()) throw new IOException("receipt_remove_failed");
                continue;
            }
            Event event = decode(CryptoBox.decrypt(
                    PrivateFiles.read(file, 8192),
                    keys(job.getString("token"))));
            if (!id.equals(event.id)) throw new SecurityException("receipt_job_mismatch");
            store.callback(event.id, event.token, event.part, event.total,
                    event.delivery, event.outcome, event.error, event.at);
            if (!file.delete()) throw new IOException("receipt_remove_failed");
            // At most 40 receipts are delivered per call; the rest wait for a later drain.
            if (++processed >= 40) return;
        }
    }

    static final class Event {
        String id;
        String token;
        int part;
        int total;
        boolean delivery;
        int outcome;
        long at;
        String error;
    }
}
