/*
 * Keeps the device's job notifications in step with the job lists the app receives, and wraps HTTP
 * calls to the backend that share the WebView cookie store. notifyJobs and handled update a static
 * map of pending assignments, posting or cancelling one notification per job, tagged with the
 * current email. A main-looper Runnable re-posts the first non-silent pending job every 10 seconds
 * while the map is non-empty. The Runnable and the synchronized methods all lock Phone.class, so
 * they never interleave. authRequired and authRestored show and withdraw a separate sign-in
 * prompt.
 */
package ru.brirolor.electrician.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Phone {
  static final String HOME = "https://electrician-portal.example";
  private static final Handler timer = new Handler(Looper.getMainLooper());
  /**
   * Insertion order makes the reminder always pick the earliest-added non-silent job still
   * pending.
   */
  private static final Map<String, JSONObject> pending = new LinkedHashMap<>();
  /**
   * The email whose jobs are pending, and the tag prefix of every job notification. It must still
   * hold the old value while the old notifications are cancelled.
   */
  private static String owner = "";
  /**
   * True while repeat is queued on timer, which keeps notifyJobs from queuing a second copy.
   */
  private static boolean scheduled;
  private static Context app;
  /**
   * Stops rescheduling once the map is empty. Otherwise it requeues itself every 10 seconds, even
   * when all pending jobs are silent and nothing is posted.
   */
  private static final Runnable repeat = new Runnable() { @Override public void run() { synchronized (Phone.class) {
    if (pending.isEmpty()) { scheduled = false; return; }
    // Напоминание повторяется только для первой заявки без флага silent.
    for (JSONObject job : pending.values()) if (!job.optBoolean("silent", false) && job.optInt("silent", 0) != 1) { post(job); break; }
    timer.postDelayed(this, 10000);
  }}};

  /**
   * Sends a GET when body is null and a JSON POST otherwise. A 401 or 403 returns {"signedOut":
   * true} instead of throwing. Any other non-200 status, including an unfollowed redirect, throws
   * IOException.
   */
  static JSONObject api(String route, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(HOME + route).openConnection();
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(7000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("User-Agent", "KonturElectrician/7");
      String cookie = CookieManager.getInstance().getCookie(HOME);
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Origin", HOME);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
      }
      int status = connection.getResponseCode();
      // Only Set-Cookie values with this name prefix are copied into the cookie store, and each is
      // flushed so it persists. All other cookies are ignored.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) for (String value : header.getValue()) if (value.startsWith("__Host-kontur=")) { CookieManager.getInstance().setCookie(HOME, value); CookieManager.getInstance().flush(); }
      if (status == 401 || status == 403) return new JSONObject().put("signedOut", true);
      if (status != 200) throw new IOException("HTTP " + status);
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        // Lines are joined without separators, which the JSON parser does not need between tokens.
        StringBuilder text = new StringBuilder(); String line; while ((line = reader.readLine()) != null) text.append(line); return new JSONObject(text.toString());
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Shows the sign-in prompt under id 74 on a high-importance channel. setOnlyAlertOnce keeps
   * repeated calls from sounding again while the prompt is still shown.
   */
  static void authRequired(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("session_access", "Нужен вход в приложение", NotificationManager.IMPORTANCE_HIGH));
    PendingIntent open = PendingIntent.getActivity(context, 74, new Intent(context, Main.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    manager.notify(74, new Notification.Builder(context, "session_access").setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("Контур · нужно войти снова").setContentText("Откройте приложение. Без входа новые заявки могут не поступать.").setContentIntent(open).setOnlyAlertOnce(true).setAutoCancel(true).build());
  }

  static void authRestored(Context context) { context.getSystemService(NotificationManager.class).cancel(74); }

  /**
   * Callers must already have set app and owner. The tag owner+id with id 42 means reposting the
   * same job replaces its notification. The request code is always 0, but the per-job data URI
   * keeps each PendingIntent distinct. A job is silent when its silent field is true or 1; silent
   * jobs go to the planned channel and alert only once.
   */
  private static void post(JSONObject job) {
    String id = job.optString("id");
    Intent open = new Intent(app, Main.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).setData(Uri.parse("kontur:job/" + id)).putExtra("job", id);
    PendingIntent intent = PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String channel = job.optBoolean("silent", false) || job.optInt("silent", 0) == 1 ? "planned_jobs" : Signal.CHANNEL;
    Notification.Builder builder = new Notification.Builder(app, channel).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Назначена заявка " + job.optString("number")).setContentText(job.optString("address")).setOnlyAlertOnce(job.optBoolean("silent", false) || job.optInt("silent", 0) == 1).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(false).setContentIntent(intent);
    app.getSystemService(NotificationManager.class).notify(owner + id, 42, builder.build());
  }

  /**
   * Cancels using the current owner as the tag, and stops the reminder once nothing is left.
   */
  private static void remove(String assignmentKey) {
    JSONObject removed = pending.remove(assignmentKey);
    if (removed != null) app.getSystemService(NotificationManager.class).cancel(owner + removed.optString("id"), 42);
    if (pending.isEmpty()) { timer.removeCallbacks(repeat); scheduled = false; }
  }

  /**
   * The keys are copied because remove changes the map during the loop.
   */
  static synchronized void clear() { for (String assignmentKey : new ArrayList<>(pending.keySet())) remove(assignmentKey); }

  /**
   * The handled flag is stored permanently for that email, so later payloads skip the key. The
   * live notification is withdrawn only when that email is the current owner.
   */
  static synchronized void handled(Context context, String email, String assignmentKey) {
    SharedPreferences seen = context.getSharedPreferences("handled:" + email, Context.MODE_PRIVATE);
    if (!seen.getBoolean(assignmentKey, false)) seen.edit().putBoolean(assignmentKey, true).apply();
    if (owner.equals(email)) remove(assignmentKey);
  }

  static synchronized void notifyJobs(Context context, JSONObject payload) throws Exception {
    app = context.getApplicationContext();
    String email = payload.getString("email");
    // Clears before switching owner, because remove builds the cancel tag from owner.
    if (!owner.equals(email)) { clear(); owner = email; }
    // With notifications disabled for the app, nothing stays pending and no reminder runs.
    if (!app.getSystemService(NotificationManager.class).areNotificationsEnabled()) { clear(); return; }
    SharedPreferences seen = context.getSharedPreferences("handled:" + email, Context.MODE_PRIVATE);
    Set<String> current = new HashSet<>();
    JSONArray jobs = payload.getJSONArray("jobs");
    for (int index = 0; index < jobs.length(); index++) {
      JSONObject job = jobs.getJSONObject(index);
      // The id is read only when assignmentKey is missing, so a job without either throws out of
      // notifyJobs and leaves the rest of the payload unprocessed.
      String assignmentKey = job.has("assignmentKey") ? job.optString("assignmentKey") : job.getString("id");
      if (seen.getBoolean(assignmentKey, false)) continue;
      current.add(assignmentKey);
      // Only newly added keys are posted; a known key just has its stored job replaced. For
      // example, with A and B pending and a payload of B and a handled C: B is refreshed without
      // reposting, C is skipped, and A is cancelled below.
      if (pending.put(assignmentKey, job) == null) post(job);
    }
    // Снимает напоминания о заявках, которых больше нет среди необработанных.
    for (String assignmentKey : new ArrayList<>(pending.keySet())) if (!current.contains(assignmentKey)) remove(assignmentKey);
    // The first reminder fires 10 seconds after jobs become pending.
    if (!pending.isEmpty() && !scheduled) { scheduled = true; timer.postDelayed(repeat, 10000); }
  }
}
