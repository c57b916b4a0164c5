/*
 * Stops itself on every start request and returns START_NOT_STICKY so the system does not restart
 * it; binding returns null.
 */
package com.welrania.smsgateway.legacy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class RespondService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        stopSelf(start);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
