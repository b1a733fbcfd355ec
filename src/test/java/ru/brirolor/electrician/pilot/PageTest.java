/*
 * Tests Main's handling of the portal page through the Page shadow and the WebView clients Main
 * installs. Covered are the startup screen and its error codes, downloads, page permission
 * requests, link routing and back, the signature page's orientation, dictation, voice recording,
 * contact picking and request id checks. Tests change Page's window globals and tick so Main's
 * next poll reads them, then check what Main started or sent back through page.received.
 */
package ru.brirolor.electrician.pilot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends Host {
  /**
   * A proxy request: getUrl returns the parsed url and every other method returns the mainFrame
   * flag, which is what isForMainFrame reads.
   */
  static WebResourceRequest request(String url, boolean mainFrame) { return (WebResourceRequest) Proxy.newProxyInstance(PageTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame); }
  /**
   * true means Main took the url away from the WebView.
   */
  static boolean override(WebViewClient client, String url) { return client.shouldOverrideUrlLoading(null, request(url, true)); }

  /**
   * The startup screen stays up after onPageFinished and goes away only once the page reports
   * content.
   */
  @Test public void portalScreen() throws Exception {
    open(); View startup = page.startup();
    assertEquals(PORTAL + "/", page.getLastLoadedUrl()); assertEquals("Контур · загрузка…", page.screen());
    page.getWebViewClient().onPageFinished(null, PORTAL + "/"); tick();
    assertEquals(View.VISIBLE, startup.getVisibility());
    page.window.put("content", true); tick();
    assertEquals(View.GONE, startup.getVisibility());
  }

  @Test public void startupErrors() throws Exception {
    // Stores webCacheVersion 23 in Main's preferences before Main opens.
    app.getSharedPreferences(Main.class.getName(), 0).edit().putInt("webCacheVersion", 23).commit();
    Main main = open(); WebViewClient client = page.getWebViewClient(); View retry = page.startup().getChildAt(2), browser = page.startup().getChildAt(3);
    WebResourceError offline = new WebResourceError() { public int getErrorCode() { return -2; } public CharSequence getDescription() { return ""; } };
    // An error on a sub-resource leaves the loading text; only the main frame's error shows a
    // code.
    client.onReceivedError(null, request(PORTAL + "/logo.png", false), offline);
    assertEquals("Контур · загрузка…", page.screen());
    client.onReceivedError(null, request(PORTAL + "/", true), offline);
    // Error -2 on the main frame shows WEB_-2 and reveals the retry and browser buttons, children
    // 2 and 3 of the startup screen.
    assertTrue(page.screen().endsWith("WEB_-2")); assertEquals(View.VISIBLE, retry.getVisibility()); assertEquals(View.VISIBLE, browser.getVisibility());
    retry.performClick();
    // Retry clears the WebView cache and returns to the loading text.
    assertTrue(page.wasClearCacheCalled()); assertEquals("Контур · загрузка…", page.screen());
    client.onReceivedHttpError(null, request(PORTAL + "/", true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    assertTrue(page.screen().endsWith("HTTP_503"));
    boolean[] cancelled = {false};
    // A certificate error is cancelled, never proceeded, and shown as TLS_ plus the error's
    // primary code, 3 for SSL_UNTRUSTED.
    client.onReceivedSslError(null, new SslErrorHandler() { public void cancel() { cancelled[0] = true; } }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("portal", "ca", "", ""), PORTAL));
    assertTrue(cancelled[0]); assertTrue(page.screen().endsWith("TLS_3"));
    // After retry, 30 s without the page reporting content shows LOAD_TIMEOUT.
    retry.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertTrue(page.screen().contains("LOAD_TIMEOUT"));
    browser.performClick();
    assertEquals(Uri.parse(PORTAL + "/"), shadowOf(main).getNextStartedActivity().getData());
  }

  @Test public void downloads() throws Exception {
    // Sets a session cookie that must be copied into the download request.
    CookieManager.getInstance().setCookie(PORTAL, "__Host-kontur=session-petrov");
    open(); DownloadListener listener = page.getDownloadListener(); DownloadManager downloads = app.getSystemService(DownloadManager.class);
    // A download from another origin is ignored: no request is enqueued.
    listener.onDownloadStart("https://example.org/act.pdf", "", "", "application/pdf", 10);
    assertEquals(0, shadowOf(downloads).getRequestCount());
    listener.onDownloadStart(PORTAL + "/files/act.pdf", "", "attachment; filename=act.pdf", "application/pdf", 10);
    assertEquals("Файл загружается в Загрузки", ShadowToast.getTextOfLatestToast());
    // The portal download is enqueued with the portal cookie in its headers.
    assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getRequestHeaders().toString().contains("__Host-kontur=session-petrov"));
  }

  /** A page's request for the microphone, whose answer is added to answers. */
  static PermissionRequest microphone(String origin, StringBuilder answers) {
    // Records each answer as origin plus granted or denied in the shared builder, in the order
    // they come.
    return new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(origin); }
      public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
      public void grant(String[] resources) { answers.append(origin).append(" granted;"); }
      public void deny() { answers.append(origin).append(" denied;"); }
    };
  }

  @Test public void pagePermissions() throws Exception {
    Main main = open(); WebChromeClient chrome = page.getWebChromeClient(); StringBuilder answers = new StringBuilder(), located = new StringBuilder();
    // A foreign origin is denied at once; the portal's request waits for the app's own microphone
    // permission prompt.
    chrome.onPermissionRequest(microphone("https://example.org", answers)); chrome.onPermissionRequest(microphone(PORTAL, answers)); idle();
    assertEquals("https://example.org denied;", answers.toString());
    answer(main, true);
    assertEquals("https://example.org denied;" + PORTAL + " granted;", answers.toString());
    // Geolocation follows the same rule: the foreign origin gets false, the portal true once the
    // prompt is granted.
    chrome.onGeolocationPermissionsShowPrompt("https://example.org/", (origin, allow, retain) -> located.append(origin).append(allow));
    chrome.onGeolocationPermissionsShowPrompt(PORTAL + "/", (origin, allow, retain) -> located.append(origin).append(allow));
    answer(main, true);
    assertEquals("https://example.org/false" + PORTAL + "/true", located.toString());
  }

  @Test public void linksAndBack() throws Exception {
    Main main = open(); WebViewClient client = page.getWebViewClient(); shadowOf(main).clearNextStartedActivities();
    // Portal paths stay in the WebView, returning false.
    assertFalse(override(client, PORTAL + "/jobs/5121"));
    // A map link is handed to an outside activity for that host.
    assertTrue(override(client, "https://www.openstreetmap.org/#map=17/55.75/37.62"));
    assertEquals("www.openstreetmap.org", shadowOf(main).getNextStartedActivity().getData().getHost());
    assertTrue(override(client, "tel:+79000000000"));
    assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
    // An unknown https origin is blocked without starting any activity.
    assertTrue(override(client, "https://example.org/"));
    assertNull(shadowOf(main).getNextStartedActivity());
    // Back goes to the WebView's history while it can go back.
    page.setCanGoBack(true); main.onBackPressed();
    assertEquals(1, page.getGoBackInvocations());
  }

  @Test public void trustedOrigins() {
    WebViewClient client = Page.of(open()).getWebViewClient();
    // Plain http, a subdomain, another port and a user-info part each count as foreign and are
    // taken from the WebView.
    for (String url : new String[]{"http://electrician-portal.example/", "https://www.electrician-portal.example/", "https://electrician-portal.example:8443/", "https://user@electrician-portal.example/"})
      assertTrue(url, override(client, url));
    // An explicit default port 443 still counts as the portal itself.
    assertFalse(override(client, "https://electrician-portal.example:443/jobs"));
  }

  @Test public void signaturePage() throws Exception {
    Main main = open();
    // A page with the signature element turns Main to sensor landscape; without it the orientation
    // is released.
    page.window.put("ink", true); tick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
    page.window.put("ink", false); tick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
  }

  /**
   * Ids of this shape are accepted; requestIds shows ids such as audio-1 being ignored.
   */
  static final String AUDIO = "audio-request-0000000001", CONTACT = "contact-request-00000001";
  /** The page queues audio commands for Main's next turn. */
  void queue(String... actions) throws Exception { JSONArray queue = new JSONArray(); for (String action : actions) queue.put(new JSONObject().put("id", AUDIO).put("action", action)); page.window.put("konturAudioQueue", queue); tick(); }

  @Test public void dictation() throws Exception {
    Main main = open();
    page.window.put("konturVoiceRequest", new JSONObject().put("id", "voice-1")); tick();
    AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Голосовой ввод", shadowOf(setup).getTitle());
    // With no speech recogniser installed Main shows a setup dialog, and cancelling it answers the
    // request with empty text and error.
    setup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle();
    assertTrue(page.got("kontur-dictation {\"id\":\"voice-1\",\"text\":\"\",\"error\":\"\"}"));
    ResolveInfo recogniser = new ResolveInfo(); recogniser.activityInfo = new ActivityInfo(); recogniser.activityInfo.packageName = "com.example.speech"; recogniser.activityInfo.name = "Recogniser";
    // Once a recogniser resolves, the next request starts it and its first result is sent back
    // under the request's id.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
    page.window.put("konturVoiceRequest", new JSONObject().put("id", "voice-2")); tick();
    Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
    shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("заменить автомат"))));
    assertTrue(page.got("kontur-dictation {\"id\":\"voice-2\",\"text\":\"заменить автомат\",\"error\":\"\"}"));
  }

  @Test public void voiceMessage() throws Exception {
    Main main = open();
    // The first start asks for the microphone; after the grant and a tick the recording runs, and
    // stop sends the file Microphone wrote, base64 encoded.
    queue("start"); answer(main, true); tick(); queue("stop");
    assertTrue(page.got("\"state\":\"started\"")); assertTrue(page.got("\"state\":\"level\""));
    assertTrue(page.got("{\"id\":\"" + AUDIO + "\",\"state\":\"complete\",\"data\":\"" + Base64.encodeToString(Microphone.SOUND, Base64.NO_WRAP) + "\"}"));
  }

  @Test public void audioRules() throws Exception {
    Main main = open();
    // Denying the prompt ends the request with a permission error.
    queue("start"); answer(main, false);
    assertTrue(page.got("\"state\":\"error\",\"error\":\"Разрешите приложению доступ к микрофону"));
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    // Start and stop in one queue give a recording too short to send.
    queue("start", "stop");
    assertTrue(page.got("\"state\":\"error\",\"error\":\"Запись слишком короткая"));
    queue("start"); queue("cancel");
    // received.toString() ends with "]", so this checks that cancelled was the last event sent.
    assertTrue(page.received.toString().endsWith("{\"id\":\"" + AUDIO + "\",\"state\":\"cancelled\"}]"));
  }

  @Test public void contactPick() throws Exception {
    // Only data row 7 has a cursor; row 8 has none, so the second pick reports an error for the
    // page instead of a contact.
    RoboCursor person = new RoboCursor(); person.setColumnNames(List.of("display_name", "data1")); person.setResults(new Object[][]{{"Иван Петров", "+7 900 123-45-67"}});
    shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.android.contacts/data/7"), person);
    Main main = open();
    for (String row : new String[]{"7", "8"}) {
      page.window.put("konturContactRequest", new JSONObject().put("id", CONTACT)); tick();
      Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
      assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
      shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/" + row)));
    }
    assertEquals("kontur-contact {\"id\":\"" + CONTACT + "\",\"name\":\"Иван Петров\",\"phone\":\"+7 900 123-45-67\",\"error\":\"\",\"cancelled\":false}", page.received.get(0));
    assertTrue(page.received.get(1).contains("\"error\":\"Не удалось прочитать контакт. Укажите его вручную.\""));
  }

  @Test public void requestIds() throws Exception {
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    Main main = open(); shadowOf(main).clearNextStartedActivities();
    // Both requests use ids unlike the accepted ones: the audio start is dropped, the contact
    // request is consumed, and nothing is started or sent.
    page.window.put("konturAudioQueue", new JSONArray().put(new JSONObject().put("id", "audio-1").put("action", "start"))).put("konturContactRequest", new JSONObject().put("id", "contact request 000000000001")); tick(); tick();
    assertFalse(page.window.has("konturContactRequest")); assertNull(shadowOf(main).getNextStartedActivity()); assertEquals(List.of(), page.received);
  }
}
