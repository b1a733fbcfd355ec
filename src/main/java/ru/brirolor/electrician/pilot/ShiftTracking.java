/*
 * Runs as a foreground service that, once started with a shift id, listens for network and GPS
 * fixes, keeps the best recent one and sends it with battery charge every 15 seconds. The location
 * callback writes `last` under the object's monitor, and the single worker thread reads it in
 * `send`, which also owns `token`. Each `send` run first checks the battery warning, then asks
 * `Phone.api` for the phone state, gets a shift device token once, and posts to the shift-device
 * endpoint. The service stops itself on a stop extra, a missing shift, a signed-out or changed
 * shift state, or a 401/403 reply, and `onDestroy` tears down the worker and listeners.
 */
package ru.brirolor.electrician.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ShiftTracking extends Service implements LocationListener {
    /**
     * Base address used only for the direct POST in `send`; the other calls pass bare paths to
     * `Phone.api`.
     */
    static final String HOST = "https://electrician.example";

    /**
     * Bearer token for the POST, null until the first successful `/api/shift-device` exchange;
     * only the worker thread touches it.
     */
    private String token;
    /**
     * Non-null once tracking has started, which makes later start commands no-ops.
     */
    private String shift;
    /**
     * Latest accepted fix, guarded by `this` because the location callback writes it and the
     * worker reads it.
     */
    private Location last;
    private LocationManager locations;
    /**
     * One thread, so `send` runs never overlap.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (intent == null || intent.getBooleanExtra("stop", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeat start while tracking is ignored, so the channel, listeners and schedule are set
        // up once.
        if (shift != null) return START_NOT_STICKY;
        shift = intent.getStringExtra("shift");
        if (shift == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                "shift",
                "Передача в смену",
                NotificationManager.IMPORTANCE_LOW
        ));
        PendingIntent open = PendingIntent.getActivity(this, 11, new Intent(this, Main.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "shift")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Ампер · Смена")
                .setContentText("Смена открыта · координаты, заряд и назначенные заявки")
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        // From API 34 the foreground type must be given; the location type is claimed only when
        // coarse location is granted, otherwise special use alone.
        if (Build.VERSION.SDK_INT >= 34) {
            boolean location = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            startForeground(8, notification, location
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(8, notification);
        }
        locations = getSystemService(LocationManager.class);
        // Each provider is asked for fixes every 30 s with no minimum distance; a missing provider
        // or absent permission throws and is skipped, so tracking continues with whatever works,
        // even none.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER}) {
            try {
                locations.requestLocationUpdates(provider, 30_000, 0, this);
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        // First run at once, then 15 s after each run ends, so slow network calls stretch the
        // interval.
        worker.scheduleWithFixedDelay(this::send, 0, 15, TimeUnit.SECONDS);
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onLocationChanged(Location value) {
        // Fixes without a positive accuracy are dropped; the rest are judged against the last
        // accepted fix.
        if (!value.hasAccuracy() || value.getAccuracy() <= 0) return;
        if (last != null) {
            long elapsed = TimeUnit.NANOSECONDS.toMillis(value.getElapsedRealtimeNanos()
                    - last.getElapsedRealtimeNanos());
            // A fix that is not newer than the cached one is dropped.
            if (elapsed <= 0) return;
            // Within a minute, a fix more than twice as vague is dropped: last 20 m, new 50 m
            // after 30 s gives 50 > 40, rejected.
            if (elapsed < 60_000 && value.getAccuracy() > last.getAccuracy() * 2) return;
            // Within two minutes, a jump beyond both accuracies plus max(200 m, 0.08 m per ms) is
            // dropped: accuracies 20 and 30 after 10 000 ms allow 50 + 800 = 850 m; after 1 000 ms
            // only 250 m. After two minutes any positive-accuracy fix is taken.
            if (elapsed < 120_000 && value.distanceTo(last)
                    > value.getAccuracy() + last.getAccuracy() + Math.max(200, elapsed * 0.08)) {
                return;
            }
        }
        // Stores a copy rather than the passed object.
        last = new Location(value);
    }

    /**
     * Provider changes need no handling; fixes simply stop or resume arriving.
     */
    @Override
    public void onProviderDisabled(String value) {
    }

    @Override
    public void onProviderEnabled(String value) {
    }

    @Override
    public void onStatusChanged(String value, int status, Bundle extras) {
    }

    /**
     * One tick: battery warning, server state check, optional token fetch, then the POST.
     */
    private void send() {
        checkBattery();
        HttpURLConnection connection = null;
        // Every exception is swallowed, so the scheduled task never throws and later runs keep
        // coming.
        try {
            JSONObject state = Phone.api("/api/electrician-phone", null);
            // A signed-out state raises the auth prompt, clears `Phone` and ends tracking.
            if (state.optBoolean("signedOut")) {
                Phone.authRequired(this);
                Phone.clear();
                stopSelf();
                return;
            }
            Phone.authRestored(this);
            // `optString` gives "" when the key is absent, so a missing or different shift also
            // ends tracking.
            if (!shift.equals(state.optString("shift"))) {
                Phone.clear();
                stopSelf();
                return;
            }
            Phone.notifyJobs(this, state);
            // `getString` throws if the reply has no token; that is caught below and the fetch
            // retries next tick.
            if (token == null) {
                token = Phone.api("/api/shift-device", new JSONObject()
                        .put("shiftId", shift)).getString("token");
            }
            // A null receiver only reads the sticky battery broadcast without registering
            // anything.
            Intent battery = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Level 7 of scale 15 gives round(46.67) = 47; unknown readings are sent as JSON null.
            JSONObject body = new JSONObject()
                    .put("battery", level < 0 || scale <= 0
                            ? JSONObject.NULL : Math.round(level * 100f / scale));
            Location cached;
            // Only the reference is copied under the lock; the JSON work happens outside it.
            synchronized (this) {
                cached = last;
            }
            JSONObject fix = null;
            if (cached != null) {
                // Age in ms from elapsed realtime; only fixes under 5 minutes old are sent, and a
                // negative age is skipped.
                long age = (SystemClock.elapsedRealtimeNanos()
                        - cached.getElapsedRealtimeNanos()) / 1_000_000;
                if (age >= 0 && age < 300_000) {
                    fix = new JSONObject().put("lat", cached.getLatitude())
                            .put("lon", cached.getLongitude())
                            .put("accuracy", cached.getAccuracy())
                            .put("time", cached.getTime())
                            .put("provider", cached.getProvider());
                }
            }
            body.put("fix", fix == null ? JSONObject.NULL : fix);
            connection = (HttpURLConnection) new URL(HOST + "/api/shift-device")
                    .openConnection();
            // Redirects are not followed; a 3xx reply is just another status code here.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the code completes the request; only 401 and 403 stop the service, other
            // codes wait for the next tick.
            int code = connection.getResponseCode();
            if (code == 401 || code == 403) stopSelf();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Battery warning with hysteresis: charging or at least 35% clears the stored time and the
     * notification, below 30% warns at most every 15 minutes, and 30–34% changes nothing. At 28%
     * discharging with the last warning 10 minutes ago nothing happens; at 16 minutes it notifies.
     */
    private void checkBattery() {
        try {
            Intent intent = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent == null) return;
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            if (scale <= 0 || level < 0) return;
            int percent = Math.round(level * 100f / scale);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            SharedPreferences state = getSharedPreferences("battery-warning", MODE_PRIVATE);
            NotificationManager notifications = getSystemService(NotificationManager.class);
            if (charging || percent >= 35) {
                state.edit().remove("last").apply();
                notifications.cancel(73);
                return;
            }
            long now = System.currentTimeMillis();
            // Warn only below 30% and at most once every 15 minutes.
            if (percent >= 30
                    || now - state.getLong("last", 0) < 15L * 60L * 1000L) {
                return;
            }
            // Creates the `low_battery` channel before posting to it.
            Signal.create(this);
            PendingIntent open = PendingIntent.getActivity(this, 73,
                    new Intent(this, Main.class), PendingIntent.FLAG_IMMUTABLE);
            notifications.notify(73, new Notification.Builder(this, "low_battery")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("Заряд телефона " + percent + "% · найдите зарядку")
                    .setContentText("Подключите телефон к зарядке, чтобы оставаться на связи.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
            // The time is saved only after the notification was posted.
            state.edit().putLong("last", now).apply();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // `shutdownNow` interrupts a running `send`; updates are removed only if listeners were
        // set up.
        worker.shutdownNow();
        if (locations != null) locations.removeUpdates(this);
        // `true` also removes the ongoing shift notification.
        stopForeground(true);
        super.onDestroy();
    }
}
