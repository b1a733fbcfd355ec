/*
 * Runs a foreground service that polls a chat endpoint every 30 seconds with a stored bearer token
 * and keeps one notification showing the unread message count. onStartCommand sets up the channels
 * and the ongoing foreground notification, then schedules poll once on a single background thread.
 * poll reads the token and the last alerted marker from the same preferences file. It stops the
 * service when the token is missing or rejected.
 */
package ru.brirolor.electrician.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ChatNotifications extends Service {
  /**
   * With a single thread, polls never overlap, and onDestroy can stop the whole loop with one
   * shutdown call.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  /**
   * Guards against scheduling a second polling loop, because onStartCommand runs again for every
   * start request delivered to the same instance.
   */
  private boolean started;

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // This runs on every start, and re-creating an existing channel id does not duplicate it. The
    // low-importance channel carries only the ongoing notification, and the default one carries
    // message alerts.
    manager.createNotificationChannel(new NotificationChannel("chat_background", "Связь с мессенджером", NotificationManager.IMPORTANCE_LOW));
    manager.createNotificationChannel(new NotificationChannel("chat_messages", "Новые сообщения", NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent open = PendingIntent.getActivity(this, 81, new Intent(this, Main.class).putExtra("chat", true).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, "chat_background").setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("Контур · сообщения включены").setContentText("Сообщения принимаются и вне смены").setContentIntent(open).setOngoing(true).build();
    // On API 34 and later a foreground service type is passed along with the notification; older
    // versions use the two-argument form.
    if (Build.VERSION.SDK_INT >= 34) startForeground(81, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(81, notification);
    if (!started) {
      started = true;
      // With zero initial delay, the first poll runs at once. The 30 seconds count from the end of
      // one poll, so a slow request pushes back the next one.
      worker.scheduleWithFixedDelay(this::poll, 0, 30, TimeUnit.SECONDS);
    }
    // START_STICKY asks the system to recreate the service after it is killed, and polling then
    // resumes through onStartCommand.
    return START_STICKY;
  }

  private void poll() {
    HttpURLConnection connection = null;
    // Every exception is caught below, which keeps scheduleWithFixedDelay alive. An exception
    // escaping the task would cancel all later polls.
    try {
      SharedPreferences prefs = getSharedPreferences("chat-notifications", MODE_PRIVATE);
      String token = prefs.getString("token", "");
      // Without a token there is nothing to poll, so the service stops instead of looping.
      if (token.isEmpty()) {
        stopSelf(); return;
      }
      connection = (HttpURLConnection) new URL(Phone.HOME + "/api/chat-notifications").openConnection();
      // Redirects are not followed, so a 3xx answer counts as a non-200 status and the poll is
      // skipped.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(7000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      int status = connection.getResponseCode();
      // A rejected token is deleted and the unread alert is withdrawn. The empty token then makes
      // any later poll stop at once, until a new token is stored.
      if (status == 401 || status == 403) {
        Phone.authRequired(this);
        prefs.edit().remove("token").apply();
        getSystemService(NotificationManager.class).cancel(82);
        stopSelf();
        return;
      }
      // Any other status just waits for the next poll.
      if (status != 200) return;
      StringBuilder text = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        String line;
        while ((line = reader.readLine()) != null) text.append(line);
      }
      JSONObject response = new JSONObject(text.toString());
      long latest = response.optLong("latest");
      NotificationManager manager = getSystemService(NotificationManager.class);
      // Zero unread withdraws the alert, and the stored marker stays as it was.
      if (response.optInt("total") == 0) { manager.cancel(82); return; }
      // Alerts only when latest grows past the stored marker. With last 120, a response of latest
      // 120 and total 3 posts nothing, while latest 125 posts "Непрочитанных: 3" and stores 125. A
      // missing latest reads as 0 and never alerts.
      if (latest <= prefs.getLong("last", 0)) return;
      PendingIntent open = PendingIntent.getActivity(this, 82, new Intent(this, Main.class).putExtra("chat", true).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      manager.notify(82, new Notification.Builder(this, "chat_messages").setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("Контур · новые сообщения").setContentText("Непрочитанных: " + response.optInt("total")).setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).build());
      // The marker is saved only after notify, so a failure before this point alerts again on the
      // next poll.
      prefs.edit().putLong("last", latest).apply();
    } catch (Exception failed) {
      // Уведомления сообщений восстановятся при следующей доступной связи сервиса.
    } finally { if (connection != null) connection.disconnect(); }
  }

  /**
   * shutdownNow interrupts the polling thread, so no poll keeps running after the service is
   * destroyed.
   */
  @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
