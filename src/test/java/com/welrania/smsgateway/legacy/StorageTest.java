/*
 * Checks the encrypted state file and its key under the harness. The file does not show the login
 * email, opens only with its own key and refuses tampering. Key material stays the same across
 * loads, and new material is not made over existing state.
 */
package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class StorageTest extends Harness {
    @Test
    public void stateIsReadableOnlyWithItsKey() throws Exception {
        login();
        File file = new File(app.getFilesDir(), "legacy-state.enc");
        byte[] state = Files.readAllBytes(file.toPath());
        // The raw bytes hold no plain copy of the email, yet a fresh SecureStore reads it back.
        assertFalse(new String(state, StandardCharsets.ISO_8859_1).contains(EMAIL));
        assertEquals(EMAIL, new SecureStore(app).active().getString("email"));
        assertThrows(SecurityException.class, () -> CryptoBox.decrypt(state, Entropy.bytes(64)));
        // Flips one bit in the middle of the file; the store must then refuse to open it.
        state[state.length / 2] ^= 1;
        Files.write(file.toPath(), state);
        assertThrows(SecurityException.class, () -> new SecureStore(app).active());
    }

    @Test
    public void keyMaterialIsMadeOnceAndNeverOverExistingState() throws Exception {
        login();
        // A second SystemKeys instance loads the same material as the running store.
        assertArrayEquals(LegacyRuntime.store.keys.material(), new SystemKeys(app).material());
        // With the wrapped key gone but the state file still present, making new material is
        // refused with protected_state_exists, so existing state is not paired with a fresh key.
        new File(app.getFilesDir(), "legacy-key.wrapped").delete();
        StorageKeyException refused = assertThrows(StorageKeyException.class, () -> new SystemKeys(app).material());
        assertEquals("protected_state_exists", refused.getMessage());
    }
}
