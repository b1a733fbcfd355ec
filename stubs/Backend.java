/*
 * Stand-in for the company backend, for the tests and the start (see README): not the company's
 * server, a small HTTPS server on 127.0.0.1:443 (the port needs root) with a self-signed
 * certificate for the app's host names, which keytool makes on the first run. stubs/hosts points
 * those names here. It answers the routes that the app calls (Phone.api, ChatNotifications.poll,
 * ShiftTracking.send, AppUpdate.read) from one JSON data file, read again on each request, so a
 * run or a test can change what it holds; the tokens it issues and the reports it receives stay in
 * memory. It prints one line per request (method, path, status and what it did) to its output and
 * to backend.log beside the data file.
 *
 * java -cp json.jar stubs/Backend.java DATA.json KEYSTORE.p12
 *
 * The data file: {"electricians": [{"session", "email", "shift": id or null, "jobs": [{"id",
 * "assignmentKey", "number", "address", "silent"}], "messages": [{"time", "read"}]}], "release":
 * {"versionCode", "versionName", "file": the APK, beside the data file} or none}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
  static final String PASSWORD = "kontur-stub";
  static final SecureRandom random = new SecureRandom();
  /** Chat device token to the electrician's email. */
  static final Map<String, String> chatTokens = new ConcurrentHashMap<>();
  /** Shift device token to {email, shift id}. */
  static final Map<String, String[]> deviceTokens = new ConcurrentHashMap<>();
  static final List<JSONObject> reports = new CopyOnWriteArrayList<>();
  static Path data;

  public static void main(String[] args) throws Exception {
    data = Path.of(args[0]).toAbsolutePath();
    Path store = Path.of(args[1]);
    if (!Files.exists(store)) {
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=Backend stand-in", "-ext", "SAN=dns:electrician-portal.example,dns:electrician.example,dns:server.example,dns:localhost",
          "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASSWORD).inheritIO().start();
      if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(store.toFile())) { keys.load(input, PASSWORD.toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", Backend::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    Files.deleteIfExists(data.resolveSibling("backend.log"));
    server.start();
    log("listening on https://127.0.0.1:443 with data " + data);
  }

  /** Each line goes to the output and to backend.log beside the data file, where a test can read it. */
  static synchronized void log(String line) {
    System.out.println(line);
    try { Files.writeString(data.resolveSibling("backend.log"), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (IOException ignored) {}
  }

  static void handle(HttpExchange call) throws IOException {
    String method = call.getRequestMethod(), path = call.getRequestURI().getPath();
    Answer answer = new Answer();
    try {
      JSONObject held = new JSONObject(Files.readString(data));
      String body = new String(call.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject me = find(held, "session", cookie(call));
      String authorization = call.getRequestHeaders().getFirst("Authorization");
      String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
      if (me != null) call.getResponseHeaders().add("Set-Cookie", "__Host-kontur=" + me.getString("session") + "; Path=/; Secure; HttpOnly; SameSite=Lax");
      switch (method + " " + path) {
        case "GET /api/electrician-phone" -> phone(answer, me);
        case "POST /api/shift-device" -> { if (bearer != null) report(answer, held, bearer, new JSONObject(body)); else device(answer, me, new JSONObject(body)); }
        case "GET /api/chat-notifications" -> chat(answer, held, me, bearer);
        case "POST /auth/chat-device" -> chatDevice(answer, me);
        case "GET /apk/latest.json" -> latest(answer, held.optJSONObject("release"));
        default -> release(answer, held.optJSONObject("release"), method, path);
      }
    } catch (Exception failed) {
      answer.fail(500, failed.toString());
    }
    call.getResponseHeaders().set("Content-Type", answer.type);
    call.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
    try (OutputStream output = call.getResponseBody()) { output.write(answer.bytes); }
    log(method + " " + path + " " + answer.status + " " + answer.did);
  }

  static void phone(Answer answer, JSONObject me) {
    if (me == null) { answer.fail(401, "signed out"); return; }
    JSONArray jobs = me.optJSONArray("jobs") == null ? new JSONArray() : me.getJSONArray("jobs");
    answer.json(new JSONObject().put("email", me.getString("email")).put("shift", shift(me) == null ? JSONObject.NULL : shift(me)).put("jobs", jobs),
        me.getString("email") + ": " + jobs.length() + " jobs, shift " + shift(me));
  }

  /** With the session cookie: a device token for that electrician's open shift. */
  static void device(Answer answer, JSONObject me, JSONObject body) {
    if (me == null) { answer.fail(401, "signed out"); return; }
    String shift = body.optString("shiftId");
    if (!shift.equals(shift(me))) { answer.fail(403, "shift " + shift + " is not open for " + me.getString("email")); return; }
    String token = token();
    deviceTokens.put(token, new String[]{me.getString("email"), shift});
    answer.json(new JSONObject().put("token", token), "device token for shift " + shift);
  }

  /** With a device token: records the report for its shift while that shift is open. */
  static void report(Answer answer, JSONObject held, String token, JSONObject body) {
    String[] device = deviceTokens.get(token);
    JSONObject owner = device == null ? null : find(held, "email", device[0]);
    if (owner == null) { answer.fail(401, "unknown device token"); return; }
    if (!device[1].equals(shift(owner))) { answer.fail(403, "shift " + device[1] + " is closed"); return; }
    JSONObject report = new JSONObject().put("shift", device[1]).put("battery", body.opt("battery")).put("fix", body.opt("fix"));
    reports.add(report);
    answer.json(new JSONObject().put("ok", true), "report " + reports.size() + " recorded " + report);
  }

  static void chat(Answer answer, JSONObject held, JSONObject me, String bearer) {
    if (bearer == null) {
      if (me == null) answer.fail(401, "signed out");
      else answer.json(new JSONObject().put("email", me.getString("email")), "signed in as " + me.getString("email"));
      return;
    }
    String email = chatTokens.get(bearer);
    JSONObject owner = email == null ? null : find(held, "email", email);
    if (owner == null) { answer.fail(401, "unknown chat token"); return; }
    JSONArray messages = owner.optJSONArray("messages") == null ? new JSONArray() : owner.getJSONArray("messages");
    int total = 0; long latest = 0;
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.getJSONObject(index);
      if (!message.optBoolean("read")) total++;
      latest = Math.max(latest, message.optLong("time"));
    }
    answer.json(new JSONObject().put("total", total).put("latest", latest), email + ": " + total + " unread, latest " + latest);
  }

  static void chatDevice(Answer answer, JSONObject me) {
    if (me == null) { answer.fail(401, "signed out"); return; }
    String token = token();
    chatTokens.put(token, me.getString("email"));
    answer.json(new JSONObject().put("token", token).put("email", me.getString("email")), "chat token for " + me.getString("email"));
  }

  static void latest(Answer answer, JSONObject release) throws Exception {
    if (release == null) { answer.fail(404, "no release"); return; }
    String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(data.resolveSibling(release.getString("file")))));
    answer.json(new JSONObject().put("versionCode", release.getInt("versionCode")).put("versionName", release.getString("versionName"))
        .put("path", "/apk/kontur-" + release.getString("versionName") + ".apk").put("sha256", sha256), "release " + release.getString("versionName"));
  }

  static void release(Answer answer, JSONObject release, String method, String path) throws Exception {
    if (!"GET".equals(method) || release == null || !path.equals("/apk/kontur-" + release.getString("versionName") + ".apk")) { answer.fail(404, "not found"); return; }
    answer.bytes = Files.readAllBytes(data.resolveSibling(release.getString("file")));
    answer.type = "application/vnd.android.package-archive";
    answer.did = "served " + answer.bytes.length + " bytes";
  }

  static String cookie(HttpExchange call) {
    for (String header : call.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String pair : header.split(";")) if (pair.trim().startsWith("__Host-kontur=")) return pair.trim().substring("__Host-kontur=".length());
    return null;
  }

  static JSONObject find(JSONObject held, String key, String value) {
    JSONArray electricians = held.optJSONArray("electricians");
    if (value == null || electricians == null) return null;
    for (int index = 0; index < electricians.length(); index++) if (value.equals(electricians.getJSONObject(index).optString(key))) return electricians.getJSONObject(index);
    return null;
  }

  static String shift(JSONObject electrician) { return electrician.isNull("shift") ? null : electrician.getString("shift"); }

  static String token() { byte[] bytes = new byte[24]; random.nextBytes(bytes); return HexFormat.of().formatHex(bytes); }

  static final class Answer {
    int status = 200; byte[] bytes = new byte[0]; String type = "application/json; charset=utf-8"; String did = "";
    void json(JSONObject value, String what) { bytes = value.toString().getBytes(StandardCharsets.UTF_8); did = what; }
    void fail(int code, String what) { status = code; did = what; }
  }
}
