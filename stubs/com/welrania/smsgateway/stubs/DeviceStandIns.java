/*
 * Stand-ins for the parts of a phone that Robolectric lacks: the Android Keystore (see
 * AndroidKeyStoreProvider), the platform's Conscrypt provider under its Android name
 * "AndroidOpenSSL", the platform's Bouncy Castle provider "BC", and the telephony service "isms"
 * without which SmsManager cannot split a message at SDK 35.
 */
package com.welrania.smsgateway.stubs;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.conscrypt.Conscrypt;
import org.robolectric.shadows.ShadowServiceManager;

public final class DeviceStandIns {
    private static final String ISMS = "com.android.internal.telephony.ISms";

    private DeviceStandIns() {
    }

    /** Installs every device stand-in; the Keystore is left out where a test goes without it. */
    public static void install(boolean keystore) {
        replace("AndroidKeyStore", keystore ? new AndroidKeyStoreProvider() : null);
        replace("AndroidOpenSSL", Conscrypt.newProviderBuilder().setName("AndroidOpenSSL").build());
        replace("BC", new BouncyCastleProvider());
        Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "getPreferredSmsSubscription": return 1;
                        case "isImsSmsSupportedForSubscriber": return false;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "isms stand-in";
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        binder.attachInterface(sms, ISMS);
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    /** Providers are installed afresh, so their classes are those of the running sandbox. */
    private static void replace(String name, Provider provider) {
        Security.removeProvider(name);
        if (provider != null) Security.addProvider(provider);
    }
}
