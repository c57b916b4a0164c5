package com.welrania.smsgateway.legacy;

import java.security.GeneralSecurityException;

/**
 * The storage key could not be made or read; LegacyHttp.reason reports it as
 * secure_state_unavailable.
 */
final class StorageKeyException extends GeneralSecurityException {
    StorageKeyException(String reason) {
        super(reason);
    }

    StorageKeyException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
