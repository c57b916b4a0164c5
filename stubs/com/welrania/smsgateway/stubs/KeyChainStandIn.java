/*
 * Stand-in for the system KeyChain and its key picker, which a device has and Robolectric does not:
 * a shadow of android.security.KeyChain whose picker answers with the one key it holds, a
 * software RSA-2048 key and its certificate kept in stubs/keychain.p12 (made once with keytool).
 */
package com.welrania.smsgateway.stubs;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KeyChain.class)
public class KeyChainStandIn {
    public static final String ALIAS = "system-key";
    private static final char[] PASSWORD = "standin".toCharArray();

    private static KeyStore archive() throws Exception {
        KeyStore archive = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/keychain.p12")) {
            archive.load(input, PASSWORD);
        }
        return archive;
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
            Principal[] issuers, String host, int port, String alias) {
        response.alias(ALIAS);
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
        return ALIAS.equals(alias) ? (PrivateKey) archive().getKey(ALIAS, PASSWORD) : null;
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
        if (!ALIAS.equals(alias)) return null;
        Certificate[] chain = archive().getCertificateChain(ALIAS);
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }
}
