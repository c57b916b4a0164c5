/*
 * Authenticated encryption with a 64-byte key: the first 32 bytes key AES-256 in CBC mode with
 * PKCS#5 padding, the last 32 key HMAC-SHA256. A box is a random IV, the ciphertext and the MAC
 * over both; the MAC is checked in constant time before anything is decrypted.
 */
package com.welrania.smsgateway.legacy;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoBox {
    private static final int IV = 16;
    private static final int MAC = 32;

    static byte[] encrypt(byte[] plain, byte[] key, SecureRandom random) throws Exception {
        byte[] iv = new byte[IV];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
        byte[] body = LocalCertificate.concat(iv, cipher.doFinal(plain));
        return LocalCertificate.concat(body, mac(key, body, body.length));
    }

    static byte[] decrypt(byte[] box, byte[] key) throws Exception {
        if (box == null || box.length < IV + 16 + MAC) throw new SecurityException("invalid_box");
        int length = box.length - MAC;
        if (!MessageDigest.isEqual(mac(key, box, length), Arrays.copyOfRange(box, length, box.length)))
            throw new SecurityException("invalid_box");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(box, 0, IV));
        return cipher.doFinal(box, IV, length - IV);
    }

    private static byte[] mac(byte[] key, byte[] data, int length) throws Exception {
        if (key.length != 64) throw new SecurityException("invalid_key");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
