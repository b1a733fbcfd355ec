/*
 * Base for the Robolectric tests, giving each test the application, its own copy of the backend
 * data from stubs/backend.json, and helpers that launch Main and services as the system would. The
 * helpers also answer permission prompts, run the main looper and find notifications. Edits to
 * data reach the backend only through hold(), which writes target/backend.json and, once per JVM,
 * waits for a listener on local port 443. Every activity and service built by the helpers is
 * recorded and destroyed in close(), so nothing a test opened outlives it.
 */
package ru.brirolor.electrician.pilot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The host's part for the tests. One process a test, as on a phone: what a test opened is destroyed after it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.class, Microphone.class})
public abstract class Host {
  // Notification titles are matched by prefix, so JOB plus a job number finds that job and JOB
  // alone finds any job.
  static final String PORTAL = "https://electrician-portal.example", JOB = "Назначена заявка ", SIGN_IN = "Контур · нужно войти снова";
  // Static, so only the first hold() in the JVM probes the port; later calls just rewrite the
  // file.
  private static boolean listening;
  final Application app = RuntimeEnvironment.getApplication();
  // Every Main and service built here, kept for close().
  private final List<ActivityController<Main>> activities = new ArrayList<>();
  private final List<ServiceController<?>> services = new ArrayList<>();
  /** The stand-in's data (stubs/backend.json), handed on by hold(). */
  JSONObject data;
  /** The portal page of the Main opened last, and the last permission prompt answered. */
  Page page; ShadowActivity.PermissionsRequest answered;

  // Phone.clear() runs before the data is reloaded from stubs, so nothing a previous test changed
  // or stored carries over; hold() then publishes the fresh copy.
  @Before public void reset() throws Exception { Phone.clear(); data = new JSONObject(Files.readString(Path.of("stubs/backend.json"))); hold(); }
  // Activities a test already destroyed are skipped; services are destroyed unconditionally.
  @After public void close() { for (ActivityController<Main> activity : activities) if (!activity.get().isDestroyed()) activity.destroy(); for (ServiceController<?> service : services) service.destroy(); }

  // Returns the live object inside data, so edits to it are published by the next hold().
  JSONObject electrician(int index) throws Exception { return data.getJSONArray("electricians").getJSONObject(index); }

  void hold() throws Exception {
    Files.writeString(Path.of("target/backend.json"), data.toString());
    // Up to 300 tries 200 ms apart, about a minute, before failing with the message.
    for (int tries = 0; !listening; tries++) try (Socket socket = new Socket("127.0.0.1", 443)) { listening = true; } catch (IOException notYet) { assertTrue("the backend stand-in does not listen", tries < 300); Thread.sleep(200); }
  }

  /** What the portal page does after sign-in. */
  void signIn(int index) throws Exception { CookieManager.getInstance().setCookie(PORTAL, "__Host-kontur=" + electrician(index).getString("session")); }

  /** Main started as the launcher does; the user allows notifications when asked. */
  ActivityController<Main> launch(Intent intent) {
    // Main is only created here; the page shadow is captured and a permission asked for during
    // onCreate is granted before start and resume run.
    ActivityController<Main> activity = Robolectric.buildActivity(Main.class, intent).create(); activities.add(activity); page = Page.of(activity.get());
    if (shadowOf(activity.get()).getLastRequestedPermission() != null) answer(activity.get(), true);
    return activity.start().postCreate(null).resume().visible();
  }
  ActivityController<Main> launch() { return launch(new Intent(app, Main.class)); }
  Main open() { return launch().get(); }
  // Returns only after the job fetch has posted the notification for job 5122, so callers can
  // assert on job notifications at once.
  Main signedIn() throws Exception { signIn(0); Main main = open(); await("job notifications", () -> shown(JOB + "5122") != null); return main; }
  // Intent for ShiftTracking carrying a shift id.
  Intent tracking() { return new Intent(app, ShiftTracking.class).putExtra("shift", "shift-2207"); }

  /** The system's prompt for the last permission request, answered by the user. */
  void answer(Main main, boolean grant) {
    // results starts as zeros, which equal PERMISSION_GRANTED, so only the deny path fills it. The
    // app's grants are changed as well, so later permission checks agree with the answer.
    answered = shadowOf(main).getLastRequestedPermission(); String[] asked = answered.requestedPermissions; int[] results = new int[asked.length];
    if (grant) shadowOf(app).grantPermissions(asked); else { shadowOf(app).denyPermissions(asked); Arrays.fill(results, PackageManager.PERMISSION_DENIED); }
    // Delivered as the result of the system's permission request intent, as the platform's prompt
    // activity returns it.
    shadowOf(main).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  <T extends Service> T service(Class<T> type, Intent intent) { ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1); services.add(service); return service.get(); }

  /** A service started as Android does on the app's request. */
  <T extends Service> T start(Class<T> type) throws InterruptedException {
    Intent[] asked = new Intent[1];
    // Drains every queued start request each turn and keeps the last one for this class; requests
    // for other services are consumed and lost.
    await(type.getSimpleName() + " asked for", () -> { for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) if (next.getComponent().getClassName().equals(type.getName())) asked[0] = next; return asked[0] != null; });
    return service(type, asked[0]);
  }

  /** The main looper run until done, for at most about 20 s. */
  static void await(String what, BooleanSupplier done) throws InterruptedException {
    // 1000 turns of idle plus 20 ms sleep, giving background threads time between looper runs; the
    // message names what never happened.
    for (int tries = 0; !done.getAsBoolean(); tries++) { assertTrue(what, tries < 1000); idle(); Thread.sleep(20); }
  }

  // idle runs tasks already due; tick also advances the clock by 500 ms, running whatever falls
  // due in that time.
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }

  Notification shown(String title) {
    // Returns the first notification whose title starts with the prefix; a missing title counts as
    // empty and never matches a non-empty prefix.
    for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) if (note.extras.getString(Notification.EXTRA_TITLE, "").startsWith(title)) return note;
    return null;
  }

  // Expects the notification to be shown; with none, shown() returns null and this throws.
  String text(String title) { return shown(title).extras.getString(Notification.EXTRA_TEXT); }

  // The backend's log, or an empty string when the file can't be read.
  static String log() { try { return Files.readString(Path.of("target/backend.log")); } catch (IOException none) { return ""; } }

  /** A private field's value or a private method's result. */
  static Object inside(Object owner, String name) {
    try {
      // Looks only at fields declared on the runtime class itself, then falls back to a
      // no-argument method of that name; inherited members are not found.
      for (Field field : owner.getClass().getDeclaredFields()) if (field.getName().equals(name)) { field.setAccessible(true); return field.get(owner); }
      Method call = owner.getClass().getDeclaredMethod(name); call.setAccessible(true); return call.invoke(owner);
    } catch (ReflectiveOperationException failed) { throw new IllegalStateException(failed); }
  }
}
