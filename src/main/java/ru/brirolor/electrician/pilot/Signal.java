/*
 * Sets up the app's three notification channels and, on any broadcast it receives, posts a test
 * notification. `create` makes a high-importance channel with vibration for jobs, a silent
 * low-importance channel for planned jobs, and a high-importance low-battery channel; it is called
 * here and by the shift service before its battery warning.
 */
package ru.brirolor.electrician.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Signal extends BroadcastReceiver {

    /**
     * Jobs channel, also used for the test notification.
     */
    static final String CHANNEL = "electrician_jobs";

    /**
     * Safe to call repeatedly; creating an existing channel id does not reset the user's settings
     * for it.
     */
    static void create(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Заявки электрика", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        notifications.createNotificationChannel(channel);
        NotificationChannel planned = new NotificationChannel(
                "planned_jobs", "Плановые заявки участка",
                NotificationManager.IMPORTANCE_LOW);
        planned.setSound(null, null);
        planned.enableVibration(false);
        notifications.createNotificationChannel(planned);
        notifications.createNotificationChannel(new NotificationChannel(
                "low_battery", "Пора зарядить телефон",
                NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        create(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Nothing is posted when the app's notifications are disabled.
        if (!notifications.areNotificationsEnabled()) return;
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, Main.class), PendingIntent.FLAG_IMMUTABLE);
        // Fixed id 1, so a new test replaces any earlier one.
        notifications.notify(1, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Ампер · Проверка вызова")
                .setContentText("Проверочный сигнал на этом телефоне")
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }
}
