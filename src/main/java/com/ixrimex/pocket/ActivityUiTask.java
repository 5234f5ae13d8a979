/*
 * Posts the ongoing, low-importance notification shown while text is read aloud. The bridge in
 * MainActivity runs it on the UI thread once speech has started and notification permission is
 * held. stopSpeaking cancels it by NOTIFICATION_ID, so both places must use the same id.
 */
package com.ixrimex.pocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public final class ActivityUiTask implements Runnable {

    public static final String CHANNEL_ID = "ixrimex-reading";
    public static final int NOTIFICATION_ID = 1;

    /** kind 0, the only one, shows the reading-aloud notification. */
    public final int kind;
    public final MainActivity activity;

    public ActivityUiTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        var manager = activity.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        // Notification channels exist only from API level O onward. There the channel must be
        // created before a builder names it, and creating a channel that already exists does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Reading aloud", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(activity, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(activity);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                .setContentTitle("IxriMex")
                .setContentText("Reading aloud")
                .setOngoing(true);
        // Because the id is fixed, a repeated call replaces the notification that is already shown
        // instead of stacking another one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
