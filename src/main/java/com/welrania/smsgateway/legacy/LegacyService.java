package com.welrania.smsgateway.legacy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class LegacyService extends Service {
    private final Handler handler = new Handler();
    private ScheduledFuture<?> loop;
    private ScheduledFuture<?> uploadLoop;
    private boolean registered;
    private PowerManager.WakeLock cpu;
    private static volatile LegacyService instance;
    private final Runnable renew = new Runnable() {
        @Override
        public void run() {
            refreshCpuLock();
            handler.postDelayed(this, 60000);
        }
    };
    private final BroadcastReceiver connectivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LegacyRuntime.networkChanged();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (!LegacyRuntime.config.supports(Build.VERSION.SDK_INT)) {
            stopSelf();
            return;
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, LegacyActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(7014, new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("WelraNia Legacy")
                .setContentText("Online / SMS control — کنترل ارسال پیامک")
                .setContentIntent(open)
                .setOngoing(true)
                .build());
        instance = this;
        LegacyRuntime.log.startup();
        registerReceiver(connectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
        handler.post(renew);
        loop = LegacyRuntime.network.scheduleWithFixedDelay(() -> LegacyRuntime.tick(), 0, 2, TimeUnit.SECONDS);
        uploadLoop = LegacyRuntime.uploads.scheduleWithFixedDelay(() -> LegacyRuntime.uploadTick(), 0, 2, TimeUnit.SECONDS);
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarms != null) alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, 60000,
                PendingIntent.getService(this, 0, new Intent(this, LegacyService.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!LegacyRuntime.config.supports(Build.VERSION.SDK_INT)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        LegacyRuntime.kick();
        return START_STICKY;
    }

    static void idle() {
        LegacyService active = instance;
        if (active == null) return;
        AlarmManager alarms = (AlarmManager) active.getSystemService(ALARM_SERVICE);
        if (alarms != null) alarms.cancel(PendingIntent.getService(active, 0, new Intent(active, LegacyService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        active.stopSelf();
    }

    static void refreshCpuLock() { LegacyService active = instance; if (active != null) active.updateCpu(); }
    static boolean cpuAwake() { LegacyService active = instance; return active != null && active.held(); }
    private synchronized boolean held() { return cpu != null && cpu.isHeld(); }

    private synchronized void updateCpu() {
        try {
            if (LegacyRuntime.stopRequested || !LegacyRuntime.store.enabled() || LegacyRuntime.store.active() == null) {
                releaseCpu();
                return;
            }
            if (cpu == null) {
                PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
                if (power == null) return;
                cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelraNiaLegacy:operational");
                cpu.setReferenceCounted(false);
            }
            boolean wasHeld = cpu.isHeld();
            cpu.acquire(10 * 60 * 1000);
            if (!wasHeld) LegacyRuntime.log.event("cpu_lock_acquired", "durationMs=" + (10 * 60 * 1000));
        } catch (Exception error) {
            releaseCpu();
            LegacyRuntime.log.event("cpu_lock_failed", "reason=" + LegacyHttp.reason(error));
        }
    }

    private synchronized void releaseCpu() {
        if (cpu != null && cpu.isHeld()) {
            cpu.release();
            LegacyRuntime.log.event("cpu_lock_released", "");
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacks(renew);
        releaseCpu();
        if (registered) unregisterReceiver(connectivity);
        if (loop != null) loop.cancel(false);
        if (uploadLoop != null) uploadLoop.cancel(false);
        LegacyRuntime.log.event("service_stopped", "");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
