/*
 * Checks the app's notifications. Some tests go through a signed-in Main with the backend. Others
 * call Phone.notifyJobs and Phone.handled or ChatNotifications' private poll directly. Covered are
 * job channels and texts, jobs marked handled, replacement lists, reminders, opening Main from a
 * notification, the sign-in prompt and its withdrawal, chat unread counts, and the test-call
 * broadcast. Backend changes are made through electrician(...) edits followed by hold().
 */
package ru.brirolor.electrician.pilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationsTest extends Host {
  static final String CHAT = "Контур · новые сообщения";

  /**
   * The first job goes to the electrician_jobs channel with the address as its text; job 5122 goes
   * to planned_jobs.
   */
  @Test public void jobNotifications() throws Exception {
    signedIn();
    assertEquals("electrician_jobs", shown(JOB + "5121").getChannelId()); assertEquals("ул. Лесная, 14, кв. 3", text(JOB + "5121"));
    assertEquals("planned_jobs", shown(JOB + "5122").getChannelId());
  }

  @Test public void handledJob() throws Exception {
    signedIn();
    // The page queues pairs of account email and job key; after two ticks Main has read the queue,
    // removed job 5121's notification and stored the key as handled in that account's preferences.
    page.window.put("konturHandledQueue", new JSONArray().put(new JSONArray().put("petrov@electrician-portal.example").put("5121:petrov"))); tick(); tick();
    assertNull(shown(JOB + "5121")); assertNotNull(shown(JOB + "5122"));
    assertTrue(app.getSharedPreferences("handled:petrov@electrician-portal.example", 0).getBoolean("5121:petrov", false));
  }

  @Test public void openFromNotification() throws Exception {
    signedIn();
    // The saved intents of the job and chat notifications are replayed into Main, once at launch
    // and once through onNewIntent.
    Intent job = shadowOf(shown(JOB + "5121").contentIntent).getSavedIntent();
    service(ChatNotifications.class, new Intent(app, ChatNotifications.class));
    Intent chat = shadowOf(shown("Контур · сообщения включены").contentIntent).getSavedIntent();
    launch(job).get().onNewIntent(chat);
    // The handlers are set only after both intents arrived, so Main has to keep both requests
    // until the page's globals exist.
    page.window.put("konturOpenJob", true).put("konturOpenChat", true);
    await("page asked to open", () -> page.received.contains("konturOpenJob(\"5121\")") && page.received.contains("konturOpenChat()"));
  }

  @Test public void signInPrompt() throws Exception {
    signedIn();
    // Ending the session makes the tracking service's request fail, which posts the sign-in prompt
    // and no job notification; restoring the session withdraws the prompt.
    electrician(0).put("session", "session-ended"); hold();
    service(ShiftTracking.class, tracking());
    await("sign-in prompt", () -> shown(SIGN_IN) != null);
    assertNull(shown(JOB));
    electrician(0).put("session", "session-petrov"); hold();
    await("prompt withdrawn", () -> shown(SIGN_IN) == null);
  }

  static JSONObject job(String id, boolean silent) throws Exception { return new JSONObject().put("id", id).put("assignmentKey", "key-" + id).put("number", id).put("address", "адрес " + id).put("silent", silent); }
  static JSONObject jobs(String email, JSONObject... jobs) throws Exception { return new JSONObject().put("email", email).put("jobs", new JSONArray(Arrays.asList(jobs))); }

  @Test public void jobRules() throws Exception {
    // Each call passes the account's full job list. The first entry has only an assignmentKey and
    // no job is asserted for it.
    Phone.notifyJobs(app, jobs("a@x", new JSONObject().put("assignmentKey", "key-0"), job("1", false), job("2", true)));
    Notification two = shown(JOB + "2");
    assertEquals("planned_jobs", two.getChannelId());
    Phone.notifyJobs(app, jobs("a@x", job("2", true), job("3", false)));
    // Job 1 missing from the new list loses its notification; job 2, still present, keeps the same
    // Notification object instead of being posted again.
    assertNull(shown(JOB + "1")); assertNotNull(shown(JOB + "3")); assertSame(two, shown(JOB + "2"));
    // Key-3 is marked handled for this account, so the next identical list drops job 3.
    Phone.handled(app, "a@x", "key-3");
    Phone.notifyJobs(app, jobs("a@x", job("2", true), job("3", false)));
    assertNull(shown(JOB + "3"));
    // A list for another account clears the first account's jobs and shows job 3, since handled
    // keys are kept per account.
    Phone.notifyJobs(app, jobs("b@x", job("3", false)));
    assertNull(shown(JOB + "2")); assertNotNull(shown(JOB + "3"));
  }

  @Test public void reminder() throws Exception {
    Phone.notifyJobs(app, jobs("a@x", job("2", true), job("1", false)));
    Notification quiet = shown(JOB + "2");
    // Every 10 s the non-silent job is posted again as a new Notification object, twice in a row,
    // while the silent one stays the same object.
    for (int round = 0; round < 2; round++) { Notification loud = shown(JOB + "1"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); assertNotSame(loud, shown(JOB + "1")); }
    assertSame(quiet, shown(JOB + "2"));
    // An empty list leaves no job notification once the reminder period has passed.
    Phone.notifyJobs(app, jobs("a@x"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertNull(shown(JOB));
  }

  /**
   * The service's own notification is ongoing, and the backend's two unread messages appear as the
   * count in the chat notification's text.
   */
  @Test public void chatNotifications() throws Exception {
    signIn(0); open();
    start(ChatNotifications.class);
    assertTrue((shown("Контур · сообщения включены").flags & Notification.FLAG_ONGOING_EVENT) != 0);
    await("unread messages", () -> shown(CHAT) != null);
    assertEquals("Непрочитанных: 2", text(CHAT));
  }

  @Test public void chatRules() throws Exception {
    signIn(0);
    SharedPreferences stored = app.getSharedPreferences("chat-notifications", 0);
    // Stores a chat-device token issued by the backend and a last-seen time before the service
    // polls.
    stored.edit().putString("token", Phone.api("/auth/chat-device", new JSONObject()).getString("token")).putLong("last", 1765897200000L).apply();
    ChatNotifications service = Robolectric.buildService(ChatNotifications.class).create().get();
    // With the stored last time, the first poll posts nothing.
    inside(service, "poll");
    assertNull(shown(CHAT));
    // A new unread message later than the stored time brings a notification counting all three
    // unread, and last moves to that message's time.
    electrician(0).getJSONArray("messages").put(new JSONObject().put("time", 1765900000000L).put("read", false)); hold();
    inside(service, "poll");
    assertEquals("Непрочитанных: 3", text(CHAT)); assertEquals(1765900000000L, stored.getLong("last", 0));
    // With no messages left, the next poll withdraws the notification.
    electrician(0).remove("messages"); hold();
    inside(service, "poll");
    assertNull(shown(CHAT));
    // A revoked token makes poll post the sign-in prompt, delete the token and stop the service
    // itself.
    stored.edit().putString("token", "revoked").apply();
    inside(service, "poll");
    assertNotNull(shown(SIGN_IN)); assertFalse(stored.contains("token")); assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void testSignal() {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // The broadcast to Signal posts its test notification only while notifications are enabled.
    for (boolean enabled : new boolean[]{false, true}) { shadowOf(notifications).setNotificationsEnabled(enabled); app.sendBroadcast(new Intent().setComponent(new ComponentName(app, Signal.class))); idle(); assertEquals(enabled, shown("Ампер · Проверка вызова") != null); }
    assertEquals("electrician_jobs", shown("Ампер · Проверка вызова").getChannelId());
    // Channel setup is checked too: planned jobs are low importance and a low_battery channel
    // exists.
    assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("planned_jobs").getImportance()); assertNotNull(notifications.getNotificationChannel("low_battery"));
  }
}
