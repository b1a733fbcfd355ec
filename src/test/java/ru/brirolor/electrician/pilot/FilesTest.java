/*
 * Tests the app's file handling: the intents Main starts for a page's file chooser, the camera and
 * update content providers, and the self-update flow from a served release to the installer. Each
 * test opens Main through Host, drives the page's WebChromeClient or the update dialogs, and
 * checks the intents started and the values handed back. release() must run before Main is
 * launched or an AppUpdate is resumed. It publishes the release JSON, writes the served APK and
 * sets what the package parser reports for the cached download.
 */
package ru.brirolor.electrician.pilot;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebChromeClient;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class FilesTest extends Host {
  /**
   * Base of the update provider's uris; providerChecks shows only update.apk resolves under it.
   */
  static final String UPDATES = "content://ru.brirolor.electrician.mobile.updates/";
  /**
   * The title, filename hint and createIntent all return null, so every intent checked below is
   * one the app built from mode, capture and accept types alone.
   */
  static WebChromeClient.FileChooserParams params(int mode, boolean capture, String... types) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return mode; }
      public String[] getAcceptTypes() { return types; }
      public boolean isCaptureEnabled() { return capture; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }

  @Test public void attachPhoto() throws Exception {
    // One-element array so the callback lambda can store the value it receives.
    Main main = open(); Uri[][] chosen = {null};
    page.getWebChromeClient().onShowFileChooser(null, value -> chosen[0] = value, params(MODE_OPEN, true, "image/*"));
    Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // Writes bytes at the output uri before the result arrives, as a camera would, so the app sees
    // a non-empty file.
    try (OutputStream picture = app.getContentResolver().openOutputStream(photo)) { picture.write(new byte[]{(byte) 0xff, (byte) 0xd8}); }
    shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{photo}, chosen[0]);
  }

  @Test public void chooserOrder() throws Exception {
    Main main = open(); WebChromeClient chrome = page.getWebChromeClient(); Uri[][] chosen = {null}; Uri file = Uri.parse("content://com.example.files/1");
    chrome.onShowFileChooser(null, value -> chosen[0] = value, params(MODE_OPEN_MULTIPLE, true, "video/*"));
    Intent multiple = shadowOf(main).getNextStartedActivityForResult().intent;
    assertTrue(multiple.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)); assertEquals("video/*", multiple.getType());
    ClipData clip = new ClipData("files", new String[0], new ClipData.Item(file)); clip.addItem(new ClipData.Item(file)); clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.jpg")));
    Intent picked = new Intent(); picked.setClipData(clip);
    shadowOf(main).receiveResult(multiple, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[]{file}, chosen[0]);
    // Each row is capture flag, expected action, then accept types (copied from index 2). Capture
    // with video gives video capture, one image type gives the image picker, and mixed types give
    // the generic chooser.
    for (String[] expected : new String[][]{{"true", MediaStore.ACTION_VIDEO_CAPTURE, "video/*"}, {"false", MediaStore.ACTION_PICK_IMAGES, "image/*"}, {"false", Intent.ACTION_CHOOSER, "image/*", "application/pdf"}}) {
      chrome.onShowFileChooser(null, value -> {}, params(MODE_OPEN, Boolean.parseBoolean(expected[0]), Arrays.copyOfRange(expected, 2, expected.length)));
      assertEquals(expected[1], shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
  }

  /**
   * The camera provider reports name and size as columns 0 and 1. After 8 bytes, a second open in
   * "rw" writing 2 bytes leaves size 2, and an "r" stream refuses writes. The update provider
   * shows the cached update.apk under a fixed display name, refuses writing, and rejects any other
   * name.
   */
  @Test public void providerChecks() throws Exception {
    ContentResolver resolver = app.getContentResolver(); Uri photo = CameraFile.create(app), update = Uri.parse(UPDATES + "update.apk");
    try (OutputStream picture = resolver.openOutputStream(photo)) { picture.write(new byte[8]); }
    try (OutputStream picture = resolver.openOutputStream(photo, "rw")) { picture.write(new byte[2]); }
    try (Cursor row = resolver.query(photo, null, null, null, null)) { row.moveToFirst(); assertEquals(photo.getLastPathSegment(), row.getString(0)); assertEquals(2, row.getLong(1)); }
    try (OutputStream picture = resolver.openOutputStream(photo, "r")) { assertThrows(IOException.class, () -> picture.write(1)); }
    // Other extensions, update.apk and an encoded path into another directory are all refused by
    // the camera provider; the name is the assertion message so a failure says which one got
    // through.
    for (String name : new String[]{"update.apk", "photo-1.png", "..%2Fshared_prefs%2Fphoto-1.jpg"}) assertThrows(name, IllegalArgumentException.class, () -> resolver.query(Uri.parse("content://ru.brirolor.electrician.mobile.camera/" + name), null, null, null, null));
    Files.write(new File(app.getCacheDir(), "update.apk").toPath(), new byte[5]);
    try (Cursor row = resolver.query(update, null, null, null, null)) { row.moveToFirst(); assertEquals("amper-update.apk", row.getString(0)); assertEquals(5, row.getLong(1)); }
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(update));
    assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse(UPDATES + "other.apk"), null, null, null, null));
  }

  /**
   * Body of the served release; selfUpdate reads these exact bytes back through the installer's
   * uri to show the download was copied unchanged.
   */
  static final byte[] APK = "PK: release 0.13.4".getBytes();

  /** The stand-in's release, and what the package parser reads from the downloaded file. */
  void release(String versionName, String packageName, int versionCode, Signature... signatures) throws Exception {
    // The release JSON's file field names this file. The announced versionCode is always 24, so a
    // parsed code of 24 matches and 25 does not.
    Files.write(Path.of("target/kontur.apk"), APK);
    data.put("release", new JSONObject().put("versionCode", 24).put("versionName", versionName).put("file", "kontur.apk")); hold();
    // With no signatures given, the parsed package carries the installed app's own signatures, so
    // only a test that passes some can fail the signature check.
    PackageInfo incoming = new PackageInfo(); incoming.packageName = packageName; incoming.versionCode = versionCode; incoming.signatures = signatures.length > 0 ? signatures : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    // Keyed by the cache path, so the parser returns this info only if the app saves its download
    // as update.apk in the cache directory.
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "update.apk").getPath(), incoming);
  }
  /**
   * Waits, within await's limit, until any alert dialog exists and returns the latest one.
   */
  static AlertDialog offered() throws InterruptedException { await("update offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null); return ShadowAlertDialog.getLatestAlertDialog(); }

  /**
   * A release matching the installed package, code and signatures is offered with its versionName
   * in the title.
   */
  @Test public void selfUpdate() throws Exception {
    release("0.13.4", app.getPackageName(), 24);
    ActivityController<Main> activity = launch(); Main main = activity.get();
    AlertDialog offer = offered();
    assertEquals("Обновление Контура 0.13.4", shadowOf(offer).getTitle());
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    // Confirming the second dialog while installs from unknown sources aren't allowed sends the
    // user to that setting instead of the installer.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
    // After the permission is granted, pause and resume make the app check again and start the
    // install with the provider uri.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); activity.pause().resume();
    Intent install = shadowOf(main).getNextStartedActivity();
    assertEquals(UPDATES + "update.apk", install.getDataString());
    try (InputStream apk = app.getContentResolver().openInputStream(install.getData())) { assertArrayEquals(APK, apk.readAllBytes()); }
  }

  /**
   * Each case differs from a valid release in one field: a versionName with a suffix, another
   * package, a parsed code of 25 against the announced 24, or a foreign signature. None may show a
   * dialog, and the cached file must be gone afterwards.
   */
  @Test public void updateRejections() throws Exception {
    Main main = open(); String me = app.getPackageName();
    for (Object[] release : new Object[][]{{"0.13.4-beta", me, 24, new Signature[0]}, {"0.13.4", "com.example.other", 24, new Signature[0]}, {"0.13.4", me, 25, new Signature[0]}, {"0.13.4", me, 24, new Signature[]{new Signature("0badc0de")}}}) {
      release((String) release[0], (String) release[1], (int) release[2], (Signature[]) release[3]);
      // A fresh updater per case; resume starts its check, and its private busy flag falling to
      // false marks the check as ended.
      AppUpdate updater = new AppUpdate(main); updater.resume();
      await("check done", () -> !(boolean) inside(updater, "busy"));
      assertNull(release[0] + " " + release[1], ShadowAlertDialog.getLatestAlertDialog()); assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }
  }

  /**
   * Declining the offer must not bring it back on the next resume: the latest dialog is still the
   * dismissed one and it is not showing.
   */
  @Test public void updateSnooze() throws Exception {
    release("0.13.4", app.getPackageName(), 24);
    ActivityController<Main> activity = launch();
    AlertDialog offer = offered();
    offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle(); activity.pause().resume();
    assertSame(offer, ShadowAlertDialog.getLatestAlertDialog()); assertFalse(offer.isShowing());
  }
}
