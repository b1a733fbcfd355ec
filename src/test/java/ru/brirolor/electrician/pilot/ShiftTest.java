/*
 * Robolectric tests take ShiftTracking and Main through a shift. They cover a granted location
 * prompt leading to a recorded report with position and battery, the rules that accept or drop
 * fixes, the low-battery warning and when it repeats, and the service stopping when signed out or
 * when the shift is closed.
 */
package ru.brirolor.electrician.pilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ShiftTest extends Host {
  /**
   * The broadcast is sticky, so a later read of battery state gets it without a live sender; scale
   * 100 makes the level equal the percent.
   */
  void battery(int percent, boolean charging) { app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)); }

  /**
   * One degree of latitude is about 111195 m, so 900 m north adds about 0.0081°. Seconds shift the
   * elapsed-realtime stamp to make fixes older or newer. An accuracy of 0 leaves the fix without
   * any accuracy.
   */
  static Location fix(long seconds, float accuracy, double metresNorth) {
    Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(55.75 + metresNorth / 111_195); fix.setLongitude(37.62); fix.setTime(System.currentTimeMillis());
    if (accuracy > 0) fix.setAccuracy(accuracy);
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + seconds * 1_000_000_000L);
    return fix;
  }

  @Test public void shiftTracking() throws Exception {
    battery(57, false); signIn(0);
    ActivityController<Main> activity = launch(); Main main = activity.get();
    await("location asked", () -> shadowOf(main).getLastRequestedPermission() != answered);
    activity.pause(); answer(main, true); activity.resume(); // the prompt pauses Main, as on a phone
    ShiftTracking service = start(ShiftTracking.class);
    shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix(0, 12, 0));
    await("shift report", () -> log().contains("recorded") && log().contains("\"lat\":55.75") && log().contains("\"battery\":57"));
  }

  @Test public void locationFilters() throws Exception {
    ShiftTracking service = Robolectric.buildService(ShiftTracking.class).create().get();
    // A fix without accuracy is dropped; the 20 m fix is kept. After it, an older fix, a 41 m fix
    // and a 900 m jump in 10 s are all dropped, while an 800 m jump at 30 m replaces it.
    service.onLocationChanged(fix(0, 0, 0));
    assertNull(inside(service, "last"));
    service.onLocationChanged(fix(0, 20, 0));
    Location kept = (Location) inside(service, "last");
    service.onLocationChanged(fix(-1, 20, 0)); service.onLocationChanged(fix(10, 41, 0)); service.onLocationChanged(fix(10, 30, 900));
    assertSame(kept, inside(service, "last"));
    service.onLocationChanged(fix(10, 30, 800));
    assertNotSame(kept, inside(service, "last"));
  }

  @Test public void lowBattery() throws Exception {
    battery(20, false); service(ShiftTracking.class, tracking());
    await("low battery warning", () -> shown("Заряд телефона 20% · найдите зарядку") != null);
  }

  /** The warning's title after checkBattery at that charge, or null. */
  String warning(ShiftTracking service, int percent, boolean charging) { battery(percent, charging); inside(service, "checkBattery"); Notification note = shown("Заряд"); return note == null ? null : note.extras.getString(Notification.EXTRA_TITLE); }

  /**
   * 30% gives no warning and 29% does. Within the repeat delay, 25% still shows the 29% title.
   * Past it, 25% shows. Charging clears the warning, and so does 35%.
   */
  @Test public void batteryThresholds() throws Exception {
    ShiftTracking service = Robolectric.buildService(ShiftTracking.class).create().get();
    assertNull(warning(service, 30, false));
    assertEquals("Заряд телефона 29% · найдите зарядку", warning(service, 29, false));
    assertTrue(warning(service, 25, false).contains("29%"));
    // Backdating "last" by 15 minutes and one second puts the next check past the repeat delay.
    app.getSharedPreferences("battery-warning", 0).edit().putLong("last", System.currentTimeMillis() - 15 * 60_000 - 1000).apply();
    assertTrue(warning(service, 25, false).contains("25%"));
    assertTrue(warning(service, 34, false).contains("25%"));
    assertNull(warning(service, 34, true));
    warning(service, 29, false);
    assertNull(warning(service, 35, false));
  }

  @Test public void shiftStops() throws Exception {
    // Without sign-in the backend answers 401, so the service stops itself and the sign-in
    // notification appears.
    ShiftTracking signedOut = service(ShiftTracking.class, tracking());
    await("stop on 401", () -> shadowOf(signedOut).isStoppedBySelf());
    assertNotNull(shown(SIGN_IN));
    signIn(0); electrician(0).put("shift", JSONObject.NULL); hold();
    ShiftTracking ended = service(ShiftTracking.class, tracking());
    await("stop when the shift ended", () -> shadowOf(ended).isStoppedBySelf());
    open();
    await("Main stops tracking", () -> new Intent(app, ShiftTracking.class).filterEquals(shadowOf(app).getNextStoppedService()));
  }
}
