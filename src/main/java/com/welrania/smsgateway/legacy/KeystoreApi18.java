/*
 * The Android Keystore (API 18+) RSA pair that wraps the storage key material. The pair is made
 * inside the Keystore under one fixed alias the first time it is wanted; its private key never
 * leaves the Keystore.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

final class KeystoreApi18 {
    private static final String ALIAS = "welrania-legacy-storage";

    private static KeyStore keystore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    static PublicKey wrappingKey(Context context) throws StorageKeyException {
        try {
            KeyStore store = keystore();
            if (store.containsAlias(ALIAS)) return store.getCertificate(ALIAS).getPublicKey();
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias(ALIAS).setKeySize(2048)
                    .setSubject(new X500Principal("CN=" + ALIAS)).setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime()).setEndDate(end.getTime()).build());
            return generator.generateKeyPair().getPublic();
        } catch (Exception e) {
            throw new StorageKeyException("keystore_generate", e);
        }
    }

    static PrivateKey privateKey() throws StorageKeyException {
        Key key;
        try {
            key = keystore().getKey(ALIAS, null);
        } catch (Exception e) {
            throw new StorageKeyException("keystore_read", e);
        }
        if (!(key instanceof PrivateKey)) throw new StorageKeyException("keystore_key_missing");
        return (PrivateKey) key;
    }
}
