/*
 * Checks for a newer release at most once an hour while the activity is resumed, downloads and
 * verifies it on a background thread, then offers installation in a dialog. The host calls
 * resume() and pause() from the activity lifecycle; resume() starts the check, shows the offer
 * again for an APK that is already verified, or continues installation after the user returns from
 * the unknown-sources settings screen. A download is kept only if the manifest fields match fixed
 * patterns, its SHA-256 matches the manifest, and its package name, version code and signatures
 * match the installed app.
 */
package ru.brirolor.electrician.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

// Позволяет одобрить и поставить обновление автономно.
final class AppUpdate {

    private final Activity activity;
    private File ready;
    private String versionName;
    /**
     * Start time of the last check in milliseconds; a failed check moves it back so that the next
     * attempt comes sooner.
     */
    private long checked;
    /**
     * Earliest time the dialog may appear again, set six hours ahead each time it is dismissed.
     */
    private long remindAfter;
    private boolean shown;
    private boolean busy;
    private boolean resumed;
    /**
     * Set just before the settings screen opens, so that the next resume() retries install()
     * instead of checking for updates.
     */
    private boolean settingsReturn;

    AppUpdate(Activity activity) {
        this.activity = activity;
    }

    void pause() {
        resumed = false;
    }

    void resume() {
        resumed = true;
        if (settingsReturn) {
            settingsReturn = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) install();
            else toast("Разрешение не выдано. Обновление можно установить позже.");
            return;
        }
        // Возврат из системных настроек не должен вызывать повторную загрузку APK.
        if (ready != null) {
            offer();
            return;
        }
        // Checks run at most once per 60 minutes and never overlap; busy stays true until the
        // worker's finally block clears it on the UI thread.
        if (busy || System.currentTimeMillis() - checked < 60 * 60_000L) return;
        checked = System.currentTimeMillis();
        busy = true;
        // Сложная загрузка, проверка и подготовка установки находятся в одном фоновом владельце.
        new Thread(() -> {
            try {
                JSONObject latest = new JSONObject(new String(read("/apk/latest.json", 64 * 1024), StandardCharsets.UTF_8));
                int version = latest.getInt("versionCode");
                // Returning here still runs the finally block, so busy is cleared when no newer
                // version exists.
                if (version <= BuildConfig.VERSION_CODE) return;
                String path = latest.getString("path");
                String hash = latest.getString("sha256");
                // The path must name a kontur APK under /apk/, and the hash must be 64 lowercase
                // hex digits, the length of a hex SHA-256 digest.
                if (!path.matches("/apk/kontur-[0-9.]+[.]apk") || !hash.matches("[a-f0-9]{64}")) throw new IOException("Invalid release");
                byte[] apk = read(path, 100 * 1024 * 1024);
                if (!hex(MessageDigest.getInstance("SHA-256").digest(apk)).equals(hash)) throw new IOException("Checksum");
                File file = new File(activity.getCacheDir(), "update.apk");
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(apk); }
                PackageManager packages = activity.getPackageManager();
                PackageInfo incoming = packages.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                // An archive whose package name, version or signing certificates differ from the
                // installed app is deleted, so only an update signed with the same key is offered.
                if (incoming == null || !installed.packageName.equals(incoming.packageName) || incoming.versionCode != version
                        || !Arrays.equals(installed.signatures, incoming.signatures)) {
                    file.delete();
                    throw new IOException("Signature");
                }
                // ready, versionName and shown are only read or written on the UI thread.
                activity.runOnUiThread(() -> {
                    ready = file;
                    versionName = latest.optString("versionName");
                    offer();
                });
            } catch (Exception ignored) {
                // A failure sets checked 55 minutes in the past, so the hourly limit allows a
                // retry about five minutes later.
                checked = System.currentTimeMillis() - 55 * 60_000L;
            } finally {
                activity.runOnUiThread(() -> busy = false);
            }
        }, "kontur-update").start();
    }

    /**
     * Returns the body only for a 200 response; redirects are not followed, so a 3xx also fails.
     * The size check runs before each write, so a body of exactly limit bytes passes and one more
     * byte throws.
     */
    private byte[] read(String path, int limit) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.SERVER_URL + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                for (int count; (count = input.read(buffer)) != -1;) {
                    if (output.size() + count > limit) throw new IOException("Size");
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Writes each byte as two lowercase hex digits; masking with 0xff turns a byte of -1 into 255,
     * giving ff rather than a sign-extended value.
     */
    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte value : data) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    private void offer() {
        // The dialog appears only in a resumed, live activity, one at a time, and not before the
        // reminder delay ends.
        if (!resumed || shown || System.currentTimeMillis() < remindAfter || activity.isFinishing() || activity.isDestroyed()) return;
        shown = true;
        new AlertDialog.Builder(activity)
            .setTitle("Обновление Контура " + versionName)
            .setMessage("Новая версия уже загружена. Установить обновление? Данные и учётная запись сохранятся.")
            .setPositiveButton("Установить", (dialog, button) -> install())
            .setNegativeButton("Позже", (dialog, button) -> {})
            .setOnDismissListener(dialog -> {
                shown = false;
                remindAfter = System.currentTimeMillis() + 6 * 60 * 60_000L;
            })
            .show();
    }

    private void install() {
        try {
            PackageManager packages = activity.getPackageManager();
            // Without permission to install packages, the user is sent to this app's settings
            // screen, and resume() checks the permission again on return.
            if (!packages.canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity)
                    .setTitle("Разрешить обновления")
                    .setMessage("Разрешите Контуру установку обновлений. После возвращения откроется установка APK.")
                    .setPositiveButton("Настроить", (dialog, button) -> {
                        try {
                            settingsReturn = true;
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            settingsReturn = false;
                            toast("Откройте разрешение установки приложений в настройках телефона.");
                        }
                    })
                    .setNegativeButton("Позже", null)
                    .show();
                return;
            }
            // Установщик получает APK из кэша по content:// URI с правом чтения.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            toast("Не удалось открыть установку. Скачайте APK на странице входа.");
        }
    }

    private void toast(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
    }
}
