/*
 * The foreground service that screen sharing in a meeting runs under. Android 14 lets a media
 * projection start only while such a service of type mediaProjection is in the foreground, so it
 * goes there in onCreate, before the meeting binds it and creates the screen capturer. Its
 * notification carries a stop action; that action, or the system ending the service, runs stopped,
 * which the meeting sets to its own stopShare.
 */
package com.welsaro.notes.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;

public final class NativeShareService extends Service {
    static final String ACTION_STOP = "com.welsaro.notes.nativeapp.SHARE_STOP";

    final class LocalBinder extends Binder {
        NativeShareService service() { return NativeShareService.this; }
    }

    private final IBinder binder = new LocalBinder();
    /** Set by the meeting once bound; run at most once when sharing must end. */
    volatile Runnable stopped;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("share", "屏幕共享", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, NativeShareService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "share")
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("青叶会议")
                .setContentText("正在共享屏幕")
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "停止共享", stop).build())
                .build();
        startForeground(43, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) { end(); stopSelf(); }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onDestroy() {
        end();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void end() {
        Runnable hook = stopped;
        stopped = null;
        if (hook != null) hook.run();
    }
}
