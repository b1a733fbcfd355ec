/*
 * Shadows WebView to play the portal page for Main. evaluateJavascript answers each script from
 * the window JSON, which tests fill with the globals the page would have; ink and content stand
 * for the signature element and loaded body. Scripts are matched against event, call, clear,
 * element-check and read forms in that order, and an unknown script fails the test. Answers reach
 * Main's callback only when the main looper runs, so tests tick or idle after changing window.
 * Events and successful calls Main sends are appended to received.
 */
package ru.brirolor.electrician.pilot;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The portal page: answers Main's scripts from the globals a test sets in window (ink and content
 * stand for its elements), later on the main looper as a WebView does, and records what Main sends.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
  /**
   * READ groups: 1 an optional JSON.stringify( wrapper, 2 the global's name, 3 an optional
   * ?.splice(0) meaning take and clear, 4 the fallback null or []. CALL is a guarded call window.X
   * ? window.X(args) : false; EVENT a dispatched CustomEvent with its name and detail.
   */
  private static final Pattern READ = Pattern.compile("(JSON.stringify\\()?window\\.(\\w+)(\\?\\.splice\\(0\\))?\\s*\\|\\|\\s*(null|\\[\\])\\)?"), CALL = Pattern.compile("window\\.(\\w+) \\? window\\.\\w+\\((.*)\\) : false"), EVENT = Pattern.compile("window.dispatchEvent\\(new CustomEvent\\('([\\w-]+)',\\{detail:(.*)\\}\\)\\)");
  final JSONObject window = new JSONObject();
  final List<String> received = new ArrayList<>();

  /**
   * Searches the list's joined text, so a match may include parts of more than one entry.
   */
  boolean got(String text) { return received.toString().contains(text); }
  /**
   * Depends on Main's layout: the WebView is the first child of the first child of the content
   * view.
   */
  static Page of(Main main) { return Shadow.extract(((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)); }
  /** Main's startup screen over the page: its text, progress, «Повторить» and «Открыть сайт в браузере». */
  ViewGroup startup() { return (ViewGroup) ((ViewGroup) realView.getParent()).getChildAt(1); }
  /**
   * The startup screen's first child is its message text.
   */
  String screen() { return ((TextView) startup().getChildAt(0)).getText().toString(); }

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    String result = answer(script);
    // Posted rather than called inline, so Main sees the answer only after the looper runs, as
    // with a real WebView.
    if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
  }

  private String answer(String script) {
    Matcher read = READ.matcher(script), call = CALL.matcher(script), event = EVENT.matcher(script);
    // Recorded as "name detail", for example kontur-dictation followed by its JSON.
    if (event.matches()) { received.add(event.group(1) + " " + event.group(2)); return "null"; }
    // An unset or false global answers false and records nothing; a truthy one records the call
    // with its argument text.
    if (call.matches()) { if (!window.optBoolean(call.group(1))) return "false"; received.add(call.group(1) + "(" + call.group(2) + ")"); return "true"; }
    // Clears a global assigned null: substring drops the 7 characters of "window." and the 5 of
    // "=null", so window.konturOpenJob=null removes konturOpenJob.
    if (script.endsWith("=null")) { window.remove(script.substring(7, script.length() - 5)); return "null"; }
    if (script.contains("data-kontur-ink")) return String.valueOf(window.optBoolean("ink"));
    if (script.startsWith("!!(document.body")) return String.valueOf(window.optBoolean("content"));
    if (!read.matches()) throw new AssertionError("unknown script " + script);
    // With splice the global is removed, so a queue is handed over once and the next read gets the
    // fallback.
    Object value = read.group(3) != null ? window.remove(read.group(2)) : window.opt(read.group(2));
    String text = value != null ? value.toString() : read.group(4);
    // Under JSON.stringify the answer is the text quoted as a JSON string, so Main receives a
    // string as WebView would return one.
    return read.group(1) != null ? JSONObject.quote(text) : text;
  }
}
