/*
 * Abstract base service that, as soon as it is created, posts an ongoing notification titled with
 * the app's label and moves itself to the foreground under notification id 1.
 */
package com.lannoro.vis.services.foregroundservice;

import android.app.Notification;
import android.app.Service;
import android.support.v4.app.NotificationCompat;

/**
 * 前台服务：创建时带一个常驻通知进入前台，不被系统轻易回收
 */
public abstract class ForegroundService extends Service {

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
