/*
 * Runs the app for a while and prints what it shows rather than asserting anything. It signs in,
 * opens Main and marks the page as loaded. Then, every 100 ms, it grants any new permission
 * request, starts or re-starts services the app asks for, and stops those the app stops. It also
 * prints screen changes and notifications as they are posted and withdrawn. Running services live
 * in a map keyed by class name and are destroyed at the end along with Main.
 */
package ru.brirolor.electrician.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README), not a test: mvn -B test -Dtest=Launch. Robolectric plays the phone and the
 * user against the backend stand-in for -Dlaunch.seconds (40 by default), printing what is shown.
 */
public class Launch extends Host {
  @Test @SuppressWarnings("unchecked") public void run() throws Exception {
    signIn(0);
    Main main = open(); String screen = "";
    // Marks the content as present and reports the page finished, so Main can hide its startup
    // screen as it would for a loaded portal.
    page.window.put("content", true); page.getWebViewClient().onPageFinished(null, page.getLastLoadedUrl());
    Map<String, ServiceController<? extends Service>> running = new HashMap<>(); Map<Notification, String> shown = new HashMap<>();
    // launch.seconds times 10 turns of 100 ms; for example the default 40 gives 400 turns.
    for (int turn = Integer.getInteger("launch.seconds", 40) * 10; turn > 0; turn--, Thread.sleep(100)) {
      String now = page.startup().getVisibility() == View.VISIBLE ? page.screen() : "the portal page";
      if (!now.equals(screen)) System.out.println("screen: " + (screen = now));
      // Compared by identity with the request answered last, so each new request is granted
      // exactly once.
      if (shadowOf(main).getLastRequestedPermission() != answered) { answer(main, true); System.out.println("allowed: " + Arrays.toString(answered.requestedPermissions)); }
      for (Intent asked; (asked = shadowOf(app).getNextStartedService()) != null; ) {
        String name = asked.getComponent().getClassName();
        // A repeat request for a running service becomes another startCommand with start id 2
        // rather than a second instance.
        if (running.containsKey(name)) running.get(name).withIntent(asked).startCommand(0, 2);
        else { running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), asked).create().startCommand(0, 1)); System.out.println("service started: " + name); }
      }
      for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) if (running.containsKey(stopped.getComponent().getClassName())) running.get(stopped.getComponent().getClassName()).get().stopSelf();
      // destroy() returns its controller, never null here, so the && only lets the predicate
      // destroy each stopped service as it is removed.
      running.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
      Map<Notification, String> posted = new HashMap<>();
      for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) posted.put(note, note.extras.getString(Notification.EXTRA_TITLE) + " · " + note.extras.getString(Notification.EXTRA_TEXT));
      for (Notification note : posted.keySet()) if (!shown.containsKey(note)) System.out.println("notification: " + posted.get(note));
      // Withdrawal is judged by title and text, so a notification re-posted with the same text is
      // not reported as withdrawn.
      for (Notification note : shown.keySet()) if (!posted.containsValue(shown.get(note))) System.out.println("withdrawn: " + shown.get(note));
      // Advances the looper by the same 100 ms the loop sleeps in real time.
      shown = posted; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    System.out.println("services running: " + running.keySet());
    running.values().forEach(ServiceController::destroy); main.finish();
  }
}
