/*
 * Produces 64 bytes of storage key material from one of two sources and caches it per instance. In
 * the first, random material is wrapped with an Android Keystore RSA key and saved as
 * "legacy-key.wrapped". In the second, a user-selected KeyChain RSA key signs a stored 32-byte
 * seed, and the SHA-512 of that signature is the material. material picks the source: an existing
 * wrapped file wins, then a saved alias, and a new wrapped key is created only when no protected
 * state exists. select switches to a KeyChain key after proving it can decrypt any existing state.
 */
package com.welrania.smsgateway.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

final class SystemKeys {
    private static final String STATE = "legacy-state.enc";
    private static final String WRAPPED = "legacy-key.wrapped";
    private static final String SEED = "legacy-key.seed";
    private final Context context;
    /**
     * Material from the last successful material or select call; once it is set, material returns
     * it without touching files or keys.
     */
    private byte[] cached;

    SystemKeys(Context context) { this.context = context.getApplicationContext(); }

    private String alias() {
        return context.getSharedPreferences("legacy_system_key", Context.MODE_PRIVATE).getString("alias", null);
    }

    /**
     * A new KeyChain key may be created only while no wrapped key, state file, partial file or
     * pending receipt exists.
     */
    boolean canCreateKeyChainKey() { return !hasProtectedFiles(context.getFilesDir()); }

    boolean canSelectKeyChainKey() { return canSelectKeyChainKey(context.getFilesDir()); }

    synchronized byte[] material() throws Exception {
        if (cached != null) return cached;
        File directory = context.getFilesDir();
        File wrapped = new File(directory, WRAPPED);
        // An existing wrapped file always takes precedence over a saved alias.
        if (wrapped.exists()) return cached = readWrapped(wrapped);
        if (alias() != null && !hasNativeWrap(directory)) {
            String keyAlias = alias();
            if (keyAlias == null) throw new SecurityException("select_system_key");
            PrivateKey key = keyChainPrivateKey(keyAlias);
            return cached = keyChainMaterial(directory, key);
        }
        // No protected state may exist here. A lost alias or wrapped file therefore throws instead
        // of creating new material that could not read old data.
        requireUninitialized(directory);
        return cached = initializeWrapped(wrapped);
    }

    /**
     * Accepts the key only when the first certificate in its chain carries an RSA public key of at
     * least 2048 bits. An InterruptedException restores the thread's interrupt flag before it is
     * rethrown as keychain_read.
     */
    private PrivateKey keyChainPrivateKey(String keyAlias) throws StorageKeyException {
        try {
            PrivateKey key = KeyChain.getPrivateKey(context, keyAlias);
            X509Certificate[] chain = KeyChain.getCertificateChain(context, keyAlias);
            PublicKey publicKey = chain == null || chain.length == 0 ? null : chain[0].getPublicKey();
            if (key == null || !isStrongRsa(publicKey)) throw new StorageKeyException("keychain_key_missing");
            return key;
        } catch (StorageKeyException e) { throw e; }
        catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new StorageKeyException("keychain_read", e);
        }
    }

    /**
     * The stored seed is reused when present. A new 32-byte seed is made only when no protected
     * files exist, because a new seed gives different material. The material is derived before the
     * seed is written, so a signing failure leaves no seed behind.
     */
    private static byte[] keyChainMaterial(File directory, PrivateKey key) throws StorageKeyException {
        File seed = new File(directory, SEED);
        try {
            if (seed.exists()) return derive(key, PrivateFiles.read(seed, 64));
            if (hasProtectedFiles(directory)) throw new StorageKeyException("storage_key_seed_missing");
            byte[] material = Entropy.bytes(32);
            byte[] result = derive(key, material);
            PrivateFiles.write(seed, material);
            return result;
        } catch (StorageKeyException e) { throw e; }
        catch (Exception e) { throw new StorageKeyException("keychain_derive", e); }
    }

    private static boolean isStrongRsa(PublicKey key) {
        // 0x800 is 2048 bits; a null or non-RSA key fails.
        return key instanceof RSAPublicKey && ((RSAPublicKey) key).getModulus().bitLength() >= 0x800;
    }

    private static byte[] readWrapped(File file) throws StorageKeyException {
        PrivateKey key = KeystoreApi18.privateKey();
        try {
            // Uses RSA with PKCS#1 v1.5 padding from the AndroidOpenSSL provider. Any crypto, I/O
            // or runtime failure is reported as keystore_unwrap.
            return unwrap(Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL"), key, PrivateFiles.read(file, 8192));
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            throw new StorageKeyException("keystore_unwrap", e);
        }
    }

    /**
     * Encrypts 64 random bytes with the Keystore public key, decrypts them back and compares the
     * two in constant time. A key pair that cannot round-trip is caught before anything is
     * written, and the file is written only after this check passes.
     */
    private byte[] initializeWrapped(File file) throws StorageKeyException {
        PublicKey publicKey = KeystoreApi18.wrappingKey(context);
        byte[] material = Entropy.bytes(64), wrapped;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            if (!isStrongRsa(publicKey)) throw new StorageKeyException("keystore_invalid_public");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, new Entropy());
            wrapped = cipher.doFinal(material);
            byte[] verified = unwrap(cipher, KeystoreApi18.privateKey(), wrapped);
            if (!MessageDigest.isEqual(material, verified))
                throw new GeneralSecurityException("wrapping_key_mismatch");
        } catch (StorageKeyException e) { throw e; }
        catch (GeneralSecurityException | RuntimeException e) {
            throw new StorageKeyException("keystore_wrap", e);
        }
        try { PrivateFiles.write(file, wrapped); }
        catch (IOException | RuntimeException e) { throw new StorageKeyException("wrapped_key_write", e); }
        return material;
    }

    static byte[] unwrap(Cipher cipher, PrivateKey key, byte[] wrapped)
            throws GeneralSecurityException {
        // 256 bytes is one block under a 2048-bit modulus. Any plaintext that is not exactly 64
        // bytes is rejected as well.
        if (wrapped.length < 256) throw new GeneralSecurityException("wrapped_key_size");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] result = cipher.doFinal(wrapped);
        if (result.length != 64) throw new GeneralSecurityException("invalid_storage_key");
        return result;
    }

    /**
     * Any protected file, seed or partial seed means material already exists, and a new wrapped
     * key would leave that data unreadable.
     */
    static void requireUninitialized(File directory) throws StorageKeyException {
        if (hasProtectedFiles(directory) || new File(directory, SEED).exists() ||
                new File(directory, SEED + ".partial").exists())
            throw new StorageKeyException("protected_state_exists");
    }

    /**
     * Selection is refused while a wrapped key or partial state exists. If a state file exists, it
     * must be a regular file with a seed file beside it; otherwise there must be no pending
     * receipts.
     */
    static boolean canSelectKeyChainKey(File directory) {
        if (hasNativeWrap(directory) || new File(directory, STATE + ".partial").exists()) return false;
        File state = new File(directory, STATE);
        return state.exists() ? state.isFile() && new File(directory, SEED).isFile() :
                !hasPendingReceipts(directory);
    }

    private static boolean hasNativeWrap(File dir) {
        return new File(dir, WRAPPED).exists() || new File(dir, WRAPPED + ".partial").exists();
    }

    private static boolean hasProtectedFiles(File directory) {
        return hasNativeWrap(directory) || new File(directory, STATE).exists() ||
                new File(directory, STATE + ".partial").exists() ||
                hasPendingReceipts(directory);
    }

    private static boolean hasPendingReceipts(File directory) {
        File folder = new File(directory, "legacy-receipts");
        if (!folder.exists()) return false;
        String[] children = folder.list();
        // list returns null when the folder cannot be read, and that case counts as pending, so an
        // unreadable folder blocks initialization.
        return children == null || children.length != 0;
    }

    /**
     * Signs a fixed label followed by the seed with SHA256withRSA, preferring AndroidOpenSSL when
     * that provider offers it, and returns the 64-byte SHA-512 of the signature. PKCS#1 v1.5
     * signing is deterministic, so the same key and seed always give the same material.
     */
    static byte[] derive(PrivateKey key, byte[] material) throws Exception {
        if (material.length != 32) throw new SecurityException("invalid_storage_key_seed");
        Provider provider = Security.getProvider("AndroidOpenSSL");
        Signature signature = provider != null &&
                provider.getService("Signature", "SHA256withRSA") != null ?
                Signature.getInstance("SHA256withRSA", provider) :
                Signature.getInstance("SHA256withRSA");
        signature.initSign(key, new Entropy());
        signature.update("WelraNia-Legacy-Storage-v1:".getBytes(Protocol.UTF8));
        signature.update(material);
        return MessageDigest.getInstance("SHA-512").digest(signature.sign());
    }

    /**
     * Generates a 2048-bit RSA pair with the BC provider and stores it with a certificate from
     * LocalCertificate.create under alias "welrania-legacy". The store is an in-memory PKCS12
     * store with an empty password, and its encoded bytes are returned for installIntent.
     */
    static byte[] importArchive() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(0x800, new Entropy());
        KeyPair pair = generator.generateKeyPair();
        KeyStore archive = KeyStore.getInstance("PKCS12");
        archive.load(null, new char[0]);
        archive.setKeyEntry("welrania-legacy", pair.getPrivate(), new char[0],
                new Certificate[]{LocalCertificate.create(pair)});
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        archive.store(output, new char[0]);
        return output.toByteArray();
    }

    static Intent installIntent(byte[] archive) {
        return KeyChain.createInstallIntent().putExtra("PKCS12", archive).putExtra("name", "WelraNia Legacy");
    }

    /**
     * Opens the system picker limited to RSA keys; the chosen alias arrives in callback, and
     * select is the method that checks and stores it.
     */
    static void choose(Activity activity, KeyChainAliasCallback callback) {
        KeyChain.choosePrivateKeyAlias(activity, callback, new String[]{"RSA"}, null, null, -1, null);
    }

    /**
     * Derives material from the chosen key before anything is saved. If a state file exists it is
     * decrypted as a test, so a key that cannot read existing data throws before the alias is
     * committed. The alias is saved synchronously, and the material is cached only after that
     * succeeds.
     */
    synchronized void select(String keyAlias) throws Exception {
        if (keyAlias == null) throw new StorageKeyException("no_system_key_selected");
        File directory = context.getFilesDir();
        if (!canSelectKeyChainKey(directory)) throw new StorageKeyException("protected_state_exists");
        byte[] material = keyChainMaterial(directory, keyChainPrivateKey(keyAlias));
        File state = new File(directory, STATE);
        if (state.exists()) CryptoBox.decrypt(PrivateFiles.read(state, 8 * 1024 * 1024), material);
        if (!context.getSharedPreferences("legacy_system_key", Context.MODE_PRIVATE).edit()
                .putString("alias", keyAlias).commit()) throw new StorageKeyException("keychain_save_alias");
        cached = material;
    }

    boolean needsSelection() { return false; }
}
