/*
 * Runs login on a device whose Keystore is unusable, as keystore() returns false, and checks the
 * fallback. Login stops at secure_state_unavailable with no heartbeat until the system key is
 * selected. After that, the state is kept under a seed file instead of a wrapped key, and it reads
 * back.
 */
package com.welrania.smsgateway.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;

/** A device without a usable Keystore. */
public class SystemKeyTest extends Harness {
    @Override
    boolean keystore() {
        return false;
    }

    @Test
    public void selectedSystemKeyCarriesTheStoreWhereTheKeystoreFails() throws Exception {
        LegacyActivity activity = open();
        logIn(activity, PASSWORD);
        assertTrue(screen(activity).contains("secure_state_unavailable"));
        assertFalse(screen(activity).contains("Ready"));
        assertTrue(gateway.heartbeats.isEmpty());

        // Installing is not possible here: the reason stays and no activity is started.
        click(activity, "Install system key");
        assertTrue(screen(activity).contains("secure_state_unavailable"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, "Select system key");
        assertTrue(screen(activity).contains("System key selected"));
        // Logging in again after the selection succeeds.
        click(activity, "Log in");
        assertTrue(screen(activity).contains("Logged in"));
        File files = app.getFilesDir();
        assertTrue(new File(files, "legacy-key.seed").exists());
        assertFalse(new File(files, "legacy-key.wrapped").exists());
        assertEquals(EMAIL, new SecureStore(app).active().getString("email"));
        // Creating a KeyChain key stays unavailable on this device.
        assertFalse(LegacyRuntime.store.keys.canCreateKeyChainKey());
    }
}
