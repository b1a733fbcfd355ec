/*
 * Hosts the field portal in a full-screen WebView and links it to phone features that the page
 * cannot reach on its own. The app and the page talk through globals on window: a 500 ms loop
 * reads the request objects and queues that the page leaves there, and results go back as
 * CustomEvents dispatched on window. A background refresh every 8 seconds asks the server for chat
 * and shift state and starts or stops the matching foreground services. Each bridge step first
 * checks that the loaded page is on the portal's own HTTPS host. Permission and picker answers
 * come back through onRequestPermissionsResult and onActivityResult, keyed by numeric request
 * codes.
 */
package ru.brirolor.electrician.pilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle gates both loops: onResume sets visible and starts the page loop, onPause clears
 * it, and refresh does nothing while the screen is hidden.
 */
public class Main extends Activity {
    private WebView web;
    private AppUpdate updater;
    /**
     * Geolocation prompt waiting on the OS location dialog (code 8); geoOrigin is the origin that
     * prompt must be answered for.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Pending file-chooser callback from the page, answered with URIs or null in onActivityResult.
     * picture is the camera output URI for the current chooser, or null when no camera was
     * offered.
     */
    private ValueCallback<Uri[]> selection; private Uri picture;
    private LinearLayout startup; private TextView startupText; private ProgressBar startupProgress; private Button retryButton; private Button browserButton;
    /**
     * navigation counts page loads so that content checks from an older load can tell they are
     * stale. startupFailed stops those checks once an error is on screen. beginStartup arms the
     * timeout runnable for 30 s.
     */
    private boolean startupFailed = false; private int navigation = 0; private final Runnable startupTimeout = () -> showStartupError("Страница не загрузилась за 30 секунд. Проверьте интернет и нажмите «Повторить». Если сайт открывается в браузере, сообщите руководителю код: LOAD_TIMEOUT.");
    /**
     * Page microphone request waiting on the OS dialog (code 9); a newer request denies and
     * replaces it.
     */
    private PermissionRequest pendingAudio;
    /**
     * pendingAudioId, voiceId and contactId are each empty when idle and hold the page's request
     * id while one is in progress, which blocks new requests of that kind. voiceSetupReturn marks
     * a trip to the app store so onResume re-checks dictation. openChat and job hold targets from
     * launch intents until the page accepts them. chatCheck is the time of the last chat check in
     * milliseconds. shift is the shift that tracking was last started for.
     */
    private AudioCapture audioCapture; private String pendingAudioId = ""; private boolean voiceSetupReturn = false; private String voiceId = ""; private String contactId = ""; private final ScheduledExecutorService poll = Executors.newSingleThreadScheduledExecutor(); private boolean openChat = false; private long chatCheck = 0; private String shift = ""; private String job = ""; private boolean visible;
    /**
     * loading is true while a background refresh is running, so the 8-second ticks never overlap.
     * handler runs all delayed work on the main thread.
     */
    private boolean loading; private final Handler handler = new Handler(Looper.getMainLooper());
    // Polls the page every 500 ms for queued native requests (handled items, orientation, dictation, audio, contacts).
    private final Runnable pagePoll = new Runnable() { public void run(){ if(!visible) return;
    // splice(0) empties the page's queue and returns its contents in one step, so no item is read
    // twice; each item is a two-element array whose strings go to Phone.handled. The orientation
    // check runs on every tick whatever the host: an element with data-kontur-ink locks the screen
    // to sensor landscape, otherwise the lock is released, and the orientation is only set when it
    // differs from the current request.
    if(web.getUrl()!=null&&trusted(Uri.parse(web.getUrl())))web.evaluateJavascript("window.konturHandledQueue?.splice(0) || []", result->{ try{JSONArray items=new JSONArray(result);for(int i=0;i<items.length();i++){JSONArray item=items.getJSONArray(i);Phone.handled(Main.this,item.getString(0),item.getString(1));}}catch(JSONException ignored){} }); web.evaluateJavascript("!!document.querySelector('[data-kontur-ink]')", result->{ int orientation="true".equals(result)?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; if(getRequestedOrientation()!=orientation) setRequestedOrientation(orientation); });
        // evaluateJavascript returns the script's value as JSON, so a stringified object arrives
        // as a quoted JSON string. Wrapping it in brackets and reading element 0 unquotes it:
        // "{\"id\":\"x\"}" becomes {"id":"x"}, and a missing request becomes the text null. The
        // page request is cleared before dictation starts, and nothing is read while voiceId is
        // set.
        if(voiceId.isEmpty()&&web.getUrl()!=null&&trusted(Uri.parse(web.getUrl())))web.evaluateJavascript("JSON.stringify(window.konturVoiceRequest||null)", result->{try{String raw=new JSONArray("["+result+"]").getString(0);if("null".equals(raw))return;JSONObject request=new JSONObject(raw);voiceId=request.getString("id");web.evaluateJavascript("window.konturVoiceRequest=null",null);startVoice();}catch(Exception ignored){}});
        // Commands are unquoted the same way and handled in order. When the page is not on the
        // portal host, any running capture is finished and a waiting start is dropped.
        if(web.getUrl()!=null&&trusted(Uri.parse(web.getUrl())))web.evaluateJavascript("JSON.stringify(window.konturAudioQueue?.splice(0)||[])", result->{try{JSONArray raw=new JSONArray("["+result+"]");JSONArray commands=new JSONArray(raw.getString(0));for(int i=0;i<commands.length();i++)audioCommand(commands.getJSONObject(i));}catch(Exception ignored){}}); else{audioCapture.finish(false);pendingAudioId="";}
        // The page request is cleared even when its id fails the check for 20 to 80 letters,
        // digits and hyphens, so a bad request is discarded rather than read again. Code 72 brings
        // the picked phone entry back to onActivityResult; with no contacts app, the page is told
        // at once.
        if(contactId.isEmpty()&&web.getUrl()!=null&&trusted(Uri.parse(web.getUrl())))web.evaluateJavascript("JSON.stringify(window.konturContactRequest||null)", result->{try{String raw=new JSONArray("["+result+"]").getString(0);if("null".equals(raw))return;String requestId=new JSONObject(raw).getString("id");web.evaluateJavascript("window.konturContactRequest=null",null);if(!requestId.matches("[a-zA-Z0-9-]{20,80}"))return;contactId=requestId;try{startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI),72);}catch(ActivityNotFoundException unavailable){contactResult("","","На телефоне нет приложения контактов. Укажите имя и телефон вручную.",false);}}catch(Exception ignored){}});
        // The level call runs on every tick. The loop re-posts itself only while the screen is
        // visible, and onResume restarts it.
        audioCapture.level(); handler.postDelayed(this,500); } };

    /**
     * Order matters here: the startup views must exist before beginStartup touches them, and the
     * clients are attached before the first loadUrl so the first page's callbacks are received.
     */
    @SuppressWarnings("NullableProblems") @Override public void onCreate(Bundle state){ super.onCreate(state);
        Signal.create(this);
        updater = new AppUpdate(this);
        web = new WebView(this);
        // AudioCapture reports its progress through audioEvent, which forwards it to the page.
        audioCapture = new AudioCapture(this,this::audioEvent);
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.WHITE); content.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        startup = new LinearLayout(this); startup.setOrientation(LinearLayout.VERTICAL); startup.setGravity(Gravity.CENTER); startup.setPadding(32,32,32,32); startup.setBackgroundColor(Color.WHITE);
        startupText = new TextView(this); startupText.setTextSize(18); startupText.setTextColor(0xff183d35); startupText.setGravity(Gravity.CENTER); startup.addView(startupText);
        startupProgress = new ProgressBar(this); startup.addView(startupProgress);
        // beginStartup runs before the reload so the new load gets a fresh navigation number and a
        // fresh timeout; the cache is cleared so the retry does not reuse cached responses.
        retryButton = new Button(this); retryButton.setText("Повторить"); retryButton.setOnClickListener(view -> { web.clearCache(true); beginStartup(); web.loadUrl("https://electrician-portal.example/"); }); startup.addView(retryButton);
        browserButton = new Button(this); browserButton.setText("Открыть сайт в браузере"); browserButton.setOnClickListener(view -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://electrician-portal.example/"))); } catch(ActivityNotFoundException ignored) { Toast.makeText(this,"На телефоне нет браузера",Toast.LENGTH_LONG).show(); } }); startup.addView(browserButton);
        content.addView(startup,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(content); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // From API 30, the content view pads itself by the system bar, display cutout and keyboard
        // insets and consumes them, which keeps the page above the soft keyboard. Older versions
        // rely on fitsSystemWindows together with the adjust-resize mode.
        if(Build.VERSION.SDK_INT>=30){ getWindow().setDecorFitsSystemWindows(false); content.setOnApplyWindowInsetsListener((view,insets)->{ Insets bars = insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime()); view.setPadding(bars.left,bars.top,bars.right,bars.bottom); return WindowInsets.CONSUMED; }); content.requestApplyInsets(); } else content.setFitsSystemWindows(true); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The page cannot read local files or content URIs directly, so attachments arrive only
        // through the chooser. The user agent suffix lets the server tell this app apart from a
        // browser.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setUserAgentString(settings.getUserAgentString()+" KonturElectrician/16");
        // onPageStarted increments the navigation number, and onPageFinished checks content for
        // that number. Only main-frame failures show the error screen, so a failed sub-resource
        // does not. Certificate errors are always cancelled. Links off the portal host never load
        // in the WebView: main-frame https links to the map host go to an external viewer, tel:
        // links go to the dialer, and all others are dropped.
        web.setWebViewClient(new WebViewClient(){ @Override public void onPageStarted(WebView view,String url,Bitmap icon){ beginStartup(); } @Override public void onPageFinished(WebView view,String url){ checkPage(navigation,0); } @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){ if(request.isForMainFrame()) showStartupError("Не удалось открыть Контур. Проверьте интернет и повторите. Код: WEB_"+error.getErrorCode()); } @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){ if(request.isForMainFrame()) showStartupError("Сервер временно недоступен. Нажмите «Повторить». Код: HTTP_"+response.getStatusCode()); } @Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){ handler.cancel(); showStartupError("Не удалось установить защищённое соединение. Проверьте дату и время телефона. Код: TLS_"+error.getPrimaryError()); } @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ Uri destination=request.getUrl(); if(trusted(destination)) return false; if(request.isForMainFrame()&&"https".equals(destination.getScheme())&&"www.openstreetmap.org".equals(destination.getHost())) try{startActivity(new Intent(Intent.ACTION_VIEW,destination));}catch(ActivityNotFoundException ignored){} if(request.isForMainFrame()&&"tel".equals(destination.getScheme())) try{startActivity(new Intent(Intent.ACTION_DIAL,destination));}catch(ActivityNotFoundException ignored){} return true; }});
        web.setWebChromeClient(new WebChromeClient(){ @Override public void onPermissionRequest(PermissionRequest request){ runOnUiThread(() -> {
 // Only a request from the portal host asking for exactly one resource, audio capture, can
 // succeed; anything else is denied.
 if(!trusted(request.getOrigin())||request.getResources().length!=1||!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0])){request.deny();return;}
 // If the app already holds RECORD_AUDIO, the page is granted access at once.
 if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});return;}
 // Otherwise the OS dialog opens with code 9. Any older pending request is denied first, so each
 // request gets exactly one answer.
 if(pendingAudio!=null)pendingAudio.deny(); pendingAudio=request; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},9);
}); }
 // Drops the pending request so a later permission result does not answer a request the page
 // withdrew.
 @Override public void onPermissionRequestCanceled(PermissionRequest request){ if(pendingAudio==request) pendingAudio=null; }
 // Other origins are refused and the answer is not retained. If coarse location is already held,
 // the origin is allowed at once. Otherwise the callback waits on code 8, whose result allows the
 // origin if coarse location was granted.
 @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){ if(!trusted(Uri.parse(origin))){ callback.invoke(origin,false,false); return; } if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){ callback.invoke(origin,true,false); return; } geoCallback=callback; geoOrigin=origin; requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},8); }
 // Chooses an intent from the page's accept types and capture flag, then always returns true,
 // taking charge of the callback.
 @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params){
 // A chooser that is still open is answered with null before the new callback is stored.
 if(selection!=null) selection.onReceiveValue(null); selection=callback; String[] types=params.getAcceptTypes();
 boolean exact=types.length==1&&"image/*".equals(types[0]); boolean image=false; for(String type:types)if(type.startsWith("image/"))image=true; boolean video=false; for(String type:types)if(type.startsWith("video/"))video=true;
 // The default is a document picker for the chosen type. picture is reset so a result cannot be
 // matched against an earlier camera file.
 String accepted=video?"video/*":image?"image/*":"*/*"; Intent content=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(accepted).addCategory(Intent.CATEGORY_OPENABLE); picture=null;
 if(params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE) content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
 else if(video&&params.isCaptureEnabled()){ content=new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0).putExtra(MediaStore.EXTRA_DURATION_LIMIT,600).putExtra(MediaStore.EXTRA_SIZE_LIMIT,200L*1024*1024); }
 else if(exact&&!params.isCaptureEnabled()){ content=Build.VERSION.SDK_INT>=33?new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"):new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE); }
 else if(image) try{picture=CameraFile.create(Main.this); Intent camera=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,picture).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION); camera.setClipData(ClipData.newRawUri("photo",picture)); content=(exact&&params.isCaptureEnabled())?camera:Intent.createChooser(content,"Выберите фото").putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[]{camera});}catch(IOException ignored){}
 // If no app handles the intent, the single-image case falls back to ACTION_GET_CONTENT.
 // Otherwise, or if that also fails, the page gets null and selection is cleared so that
 // onActivityResult does not answer it again.
 try{startActivityForResult(content,10);}catch(ActivityNotFoundException missing){try{if(exact&&!params.isCaptureEnabled())startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),10);else throw missing;}catch(ActivityNotFoundException ignored){callback.onReceiveValue(null); selection=null; Toast.makeText(Main.this,"На телефоне нет приложения для выбора вложения",Toast.LENGTH_LONG).show();}}
 return true; } });
        // Only files from the portal host are downloaded. The portal's cookies are copied onto the
        // request because DownloadManager fetches outside the WebView's session. The file goes to
        // the public Downloads folder under a name guessed from the URL, Content-Disposition and
        // MIME type.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> { Uri source = Uri.parse(url); if(!trusted(source)) return; try { DownloadManager.Request request = new DownloadManager.Request(source); String cookie = CookieManager.getInstance().getCookie("https://electrician-portal.example"); if(cookie != null) request.addRequestHeader("Cookie", cookie); request.setTitle("Файл из Контура").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType)); ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request); Toast.makeText(this,"Файл загружается в Загрузки",Toast.LENGTH_SHORT).show(); } catch(Exception unavailable) { Toast.makeText(this,"Не удалось скачать файл",Toast.LENGTH_LONG).show(); } });
        // The stored number defaults to 0, so the first run, and any run where the stored number
        // is not 23, clears the WebView cache once and then stores 23. openJob reads any chat or
        // job target from the launch intent.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE); if(preferences.getInt("webCacheVersion",0) != 23){ web.clearCache(true); preferences.edit().putInt("webCacheVersion",23).apply(); } beginStartup(); web.loadUrl("https://electrician-portal.example/"); openJob(getIntent());
        // The flag is saved before asking, so the notification dialog appears at most once even if
        // it is refused.
        if(Build.VERSION.SDK_INT>=33&&!getPreferences(MODE_PRIVATE).getBoolean("notificationsAsked",false)){ getPreferences(MODE_PRIVATE).edit().putBoolean("notificationsAsked",true).apply(); requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},4); }
        // The first refresh runs immediately, then 8 s after each tick ends. Each tick moves to
        // the main thread, and refresh queues its network work back onto this same single thread.
        poll.scheduleWithFixedDelay(()->runOnUiThread(this::refresh),0,8,TimeUnit.SECONDS);
    }
    /**
     * The chat extra only ever sets openChat to true. That flag and a non-null job stay until the
     * page's handler reports success.
     */
    private void openJob(Intent intent){if(intent.getBooleanExtra("chat",false))openChat=true;String destination=intent.getStringExtra("job");if(destination!=null)job=destination;}
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);openJob(intent);}
    /**
     * Resuming re-runs any audio start that was waiting on the permission dialog and restarts the
     * page loop. After a trip to the app store, the dictation check is posted.
     */
    @Override protected void onResume(){ super.onResume(); visible=true; if(updater!=null)updater.resume(); startPendingAudio(); handler.post(pagePoll); if(voiceSetupReturn){voiceSetupReturn=false; handler.post(this::checkVoiceAfterSetup);} }
    /**
     * Any capture is finished as a stop when the screen leaves, and the page loop ends.
     */
    @Override protected void onPause(){ audioCapture.finish(true); visible=false; handler.removeCallbacks(pagePoll); super.onPause(); if(updater!=null)updater.pause(); }
    /**
     * Skips while the screen is hidden or the previous refresh is still running. openChat and job
     * are offered to the page on each tick until its hooks return true. The chat check runs at
     * most once a minute; chatCheck starts at 0, so the first tick performs it. If signed out, the
     * stored token is cleared and the chat service stops; otherwise a device is registered when no
     * token is stored or the account email changed. The shift reply then starts or stops tracking.
     * loading is cleared in finally, even after an early return.
     */
    private void refresh(){ if(!visible||loading) return; if(updater!=null)updater.resume(); if(openChat){web.evaluateJavascript("window.konturOpenChat ? window.konturOpenChat() : false",result->{if("true".equals(result))openChat=false;});}if(!job.isEmpty()){String id=JSONObject.quote(job);web.evaluateJavascript("window.konturOpenJob ? window.konturOpenJob("+id+") : false",result->{if("true".equals(result))job="";});}loading=true; poll.execute(()->{ try{if(System.currentTimeMillis()-chatCheck>60000){chatCheck=System.currentTimeMillis();JSONObject notifications=Phone.api("/api/chat-notifications",null);if(notifications.optBoolean("signedOut")){getSharedPreferences("chat-notifications",MODE_PRIVATE).edit().clear().apply();stopService(new Intent(this,ChatNotifications.class));}else{SharedPreferences stored=getSharedPreferences("chat-notifications",MODE_PRIVATE);if(stored.getString("token","").isEmpty()||!stored.getString("email","").equals(notifications.optString("email"))){JSONObject registration=Phone.api("/auth/chat-device",new JSONObject());if(registration.has("token"))stored.edit().clear().putString("token",registration.getString("token")).putString("email",registration.getString("email")).apply();}runOnUiThread(()->{if(visible&&!stored.getString("token","").isEmpty())startForegroundService(new Intent(this,ChatNotifications.class));});}}JSONObject schedule=Phone.api("/api/electrician-phone",null); if(schedule.optBoolean("signedOut")){if(!shift.isEmpty()) Phone.authRequired(this); Phone.clear(); runOnUiThread(()->{shift="";stopService(new Intent(this,ShiftTracking.class));}); return;} Phone.authRestored(this); String currentShift=schedule.isNull("shift")?"":schedule.optString("shift",""); Phone.notifyJobs(this,schedule); runOnUiThread(()->{ if(!visible) return; if(currentShift.isEmpty()){shift="";stopService(new Intent(this,ShiftTracking.class));}else if(!currentShift.equals(shift)){shift=currentShift;startShift();} }); }catch(Exception ignored){} finally{ runOnUiThread(()->loading=false); } }); }
    /**
     * Location is asked for only once. The result comes back as code 7 while the screen is still
     * paused, and calls this again once it has resumed, which then starts tracking whether or not it
     * was granted.
     */
    private void startShift(){ if(shift.isEmpty()||!visible) return; if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&!getPreferences(MODE_PRIVATE).getBoolean("locationAsked",false)){ getPreferences(MODE_PRIVATE).edit().putBoolean("locationAsked",true).apply(); requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},7); return; } startForegroundService(new Intent(this,ShiftTracking.class).putExtra("shift",shift)); }
    /**
     * Code 12 answers an audio start from the page's queue. If it is granted, the waiting start
     * runs; otherwise the page gets an error event for that id and the pending id is cleared.
     */
    @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){ super.onRequestPermissionsResult(request,permissions,results); if(request==12){if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)startPendingAudio();else{try{audioEvent(new JSONObject().put("id",pendingAudioId).put("state","error").put("error","Разрешите приложению доступ к микрофону в настройках телефона."));}catch(Exception ignored){}pendingAudioId="";}}
 // Code 9 grants the page only if the microphone was allowed and the loaded page is still on the
 // portal host. Code 7 posts startShift so it runs after the activity resumes. Code 8 answers the
 // waiting geolocation prompt from the coarse-location result, without retaining it.
 if(request==9&&pendingAudio!=null){ if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED&&web.getUrl()!=null&&trusted(Uri.parse(web.getUrl()))) pendingAudio.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else pendingAudio.deny(); pendingAudio=null; } if(request==7) handler.post(this::startShift); if(request==8&&geoCallback!=null){ geoCallback.invoke(geoOrigin,checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED,false); geoCallback=null; }}
    /**
     * Code 72: if the picked entry yields a row, name and phone are filled and the problem is
     * cleared. Cancellation, or a missing or non-content URI, also sends no problem, while a
     * failed or empty query keeps the default message. Code 71 sends the first recognised phrase
     * or an empty string. Code 10: a multi-select result keeps only distinct content URIs, or null
     * if there are none. A single result takes a content URI, else the camera file if a non-empty
     * file of that name exists in the cache directory, else null.
     */
    @SuppressWarnings("Deprecation") @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==72){boolean cancelled=result!=RESULT_OK;String name="",phone="",problem="Не удалось прочитать контакт. Укажите его вручную.";try{if(!cancelled&&data!=null&&data.getData()!=null&&"content".equals(data.getData().getScheme())){try(Cursor cursor=getContentResolver().query(data.getData(),new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER},null,null,null)){if(cursor!=null&&cursor.moveToFirst()){name=cursor.getString(0);phone=cursor.getString(1);problem="";}}}else problem="";}catch(Exception ignored){}contactResult(name,phone,problem,cancelled);return;} if(request==71){ArrayList<String>found=data==null?null:data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);String spoken=result==RESULT_OK&&found!=null&&!found.isEmpty()?found.get(0):"";voiceResult(spoken,"");return;} if(request!=10||selection==null) return; if(result==RESULT_OK&&data!=null&&data.getClipData()!=null){ ArrayList<Uri>picked=new ArrayList<>(); ClipData clip=data.getClipData(); for(int index=0;index<clip.getItemCount();index++){ Uri item=clip.getItemAt(index).getUri(); if(item!=null&&"content".equals(item.getScheme())&&!picked.contains(item))picked.add(item); } selection.onReceiveValue(picked.isEmpty()?null:picked.toArray(new Uri[0])); selection=null; return; } Uri chosen=(result==RESULT_OK&&data!=null&&data.getData()!=null&&"content".equals(data.getData().getScheme()))?data.getData():(result==RESULT_OK&&picture!=null&&new File(getCacheDir(),picture.getLastPathSegment()).length()>0?picture:null); if(picture!=null)revokeUriPermission(picture,Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION); selection.onReceiveValue(chosen==null?null:new Uri[]{chosen}); selection=null; }
    /**
     * The page receives id, name, phone, error and cancelled as the detail of a kontur-contact
     * event. contactId is cleared either way so the next request can be read.
     */
    private void contactResult(String name,String phone,String problem,boolean cancelled){try{JSONObject result=new JSONObject().put("id",contactId).put("name",name).put("phone",phone).put("error",problem).put("cancelled",cancelled);if(web.getUrl()!=null&&trusted(Uri.parse(web.getUrl())))web.evaluateJavascript("window.dispatchEvent(new CustomEvent('kontur-contact',{detail:"+result.toString()+"}))",null);}catch(Exception ignored){}contactId="";}
    /**
     * Free-form recognition in ru-RU with an on-screen prompt. The availability check and the
     * launch share this intent, so both test the same thing.
     */
    private Intent speechIntent(){return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE,"ru-RU").putExtra(RecognizerIntent.EXTRA_PROMPT,"Продиктуйте текст для заполнения поля");}
    /**
     * True when some installed app can handle the speech intent.
     */
    private boolean voiceAvailable(){return speechIntent().resolveActivity(getPackageManager())!=null;}
    /**
     * The result returns under code 71. When no app handles the intent, the setup dialog opens; a
     * SecurityException is sent to the page as an error.
     */
    private void startVoice(){if(voiceId.isEmpty())return;if(!voiceAvailable()){showVoiceSetup(false);return;}try{startActivityForResult(speechIntent(),71);}catch(ActivityNotFoundException unavailable){showVoiceSetup(false);}catch(SecurityException unavailable){voiceResult("","Не удалось открыть диктовку. Проверьте разрешение микрофона для приложения распознавания.");}}
    /**
     * unavailable is true after the user returns from setup. Both messages offer the store or
     * Later, and Later or dismissing sends an empty result, which ends the request.
     */
    private void showVoiceSetup(boolean unavailable){if(isFinishing()||voiceId.isEmpty())return;new AlertDialog.Builder(this).setTitle("Голосовой ввод").setMessage(unavailable?"Распознавание пока недоступно. Завершите установку или обновление Google. Если приложение отключено, включите его в настройках телефона.":"На телефоне нет доступного окна диктовки. Откройте Google Play и установите или обновите приложение Google. Затем вернитесь в Контур — мы проверим готовность.").setPositiveButton("Настроить голосовой ввод",(dialog,which)->openVoiceStore()).setNegativeButton("Позже",(dialog,which)->voiceResult("","")).setOnCancelListener(dialog->voiceResult("","")).show();}
    /**
     * voiceSetupReturn is set before leaving so that onResume posts the readiness check. The store
     * app is tried first, then the web page; if neither opens, the flag is reset and the page gets
     * an error.
     */
    private void openVoiceStore(){voiceSetupReturn=true;try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.googlequicksearchbox")).setPackage("com.android.vending"));}catch(ActivityNotFoundException unavailable){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));}catch(ActivityNotFoundException ignored){voiceSetupReturn=false;voiceResult("","Не удалось открыть Google Play. Используйте голосовой ввод клавиатуры.");}}}
    /**
     * If the page has moved to another host, the request is dropped without an event. If there is
     * still no recognizer, the setup dialog opens again; otherwise the user confirms before
     * dictation starts.
     */
    private void checkVoiceAfterSetup(){if(voiceId.isEmpty()||web.getUrl()==null||!trusted(Uri.parse(web.getUrl()))){voiceId="";return;}if(!voiceAvailable()){showVoiceSetup(true);return;}new AlertDialog.Builder(this).setTitle("Голосовой ввод готов").setMessage("Распознавание доступно. Можно продолжить заполнение поля.").setPositiveButton("Надиктовать",(dialog,which)->startVoice()).setNegativeButton("Позже",(dialog,which)->voiceResult("","")).setOnCancelListener(dialog->voiceResult("","")).show();}
    /**
     * Sends text and error under the request id as a kontur-dictation event, then clears voiceId
     * so the loop can read the next request.
     */
    private void voiceResult(String text,String problem){try{JSONObject result=new JSONObject().put("id",voiceId).put("text",text).put("error",problem);if(web.getUrl()!=null&&trusted(Uri.parse(web.getUrl())))web.evaluateJavascript("window.dispatchEvent(new CustomEvent('kontur-dictation',{detail:"+result.toString()+"}))",null);}catch(Exception ignored){}voiceId="";}
    /**
     * Called by AudioCapture and by the permission and cancel paths; events are dropped while the
     * page is off the portal host.
     */
    private void audioEvent(JSONObject result){if(web.getUrl()==null||!trusted(Uri.parse(web.getUrl())))return;web.evaluateJavascript("window.dispatchEvent(new CustomEvent('kontur-audio',{detail:"+result.toString()+"}))",null);}
    /**
     * Requires the screen to be visible, a pending id and the microphone permission. The id is
     * cleared before the start so a resume and a permission result cannot start it twice.
     */
    private void startPendingAudio(){if(!visible||pendingAudioId.isEmpty()||checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)return;String id=pendingAudioId;pendingAudioId="";if(web.getUrl()!=null&&trusted(Uri.parse(web.getUrl())))audioCapture.start(id);}
    /**
     * Commands are ignored while the screen is hidden, while the page is off the portal host, or
     * when the id is not 20 to 80 letters, digits or hyphens.
     */
    private void audioCommand(JSONObject command){if(!visible||web.getUrl()==null||!trusted(Uri.parse(web.getUrl())))return;String id=command.optString("id"),action=command.optString("action");if(!id.matches("[a-zA-Z0-9-]{20,80}"))return;
     // A start is refused while a capture runs or another start is waiting. stop and cancel drop a
     // matching waiting start with a cancelled event and end a matching running capture, passing
     // true only for stop.
     if("start".equals(action)){if(audioCapture.active()||!pendingAudioId.isEmpty())return;pendingAudioId=id;if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)startPendingAudio();else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},12);}
     else if("stop".equals(action)||"cancel".equals(action)){if(pendingAudioId.equals(id)){pendingAudioId="";try{audioEvent(new JSONObject().put("id",id).put("state","cancelled"));}catch(Exception ignored){}}if(audioCapture.current().equals(id))audioCapture.finish("stop".equals(action));}}
    /**
     * Back moves through the WebView history first and leaves the activity only when there is no
     * history left.
     */
    @Override public void onBackPressed(){ if(web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * Removes both delayed runnables, ends any capture, denies a waiting page microphone request
     * and stops the refresh thread.
     */
    @Override protected void onDestroy(){ handler.removeCallbacks(startupTimeout); handler.removeCallbacks(pagePoll); if(audioCapture!=null)audioCapture.finish(false); pendingAudioId=""; if(pendingAudio!=null){pendingAudio.deny();pendingAudio=null;} poll.shutdownNow(); super.onDestroy(); }
    /**
     * Incrementing navigation makes content checks from an earlier load return without acting. The
     * 30-second timeout is re-armed rather than stacked.
     */
    private void beginStartup(){ navigation++; startupFailed=false; startup.setVisibility(View.VISIBLE); startupText.setText("Контур · загрузка…"); startupProgress.setVisibility(View.VISIBLE); retryButton.setVisibility(View.GONE); browserButton.setVisibility(View.GONE); handler.removeCallbacks(startupTimeout); handler.postDelayed(startupTimeout,30_000); }
    /**
     * Marking the load as failed stops content checks from hiding this screen. The timeout is
     * cancelled so its message cannot replace a more specific one.
     */
    private void showStartupError(String reason){ startupFailed=true; handler.removeCallbacks(startupTimeout); startupText.setText(reason); startupProgress.setVisibility(View.GONE); retryButton.setVisibility(View.VISIBLE); browserButton.setVisibility(View.VISIBLE); startup.setVisibility(View.VISIBLE); }
    // Hides the startup screen once the page shows content; re-checks up to 40 times.
    private void checkPage(int expected,int attempts){ if(startupFailed||expected!=navigation||isFinishing()) return; web.evaluateJavascript("!!(document.body && (document.body.innerText.trim().length>0 || document.querySelector('input,button,canvas')))", result -> { if(expected!=navigation||startupFailed) return; if("true".equals(result)){ handler.removeCallbacks(startupTimeout); startup.setVisibility(View.GONE); } else if(attempts<40) handler.postDelayed(() -> checkPage(expected,attempts+1),500); }); }
    /**
     * Requires https, exactly the portal host, the default port or 443, and no user info. For
     * example, http, a subdomain, port 8443 or a user@ prefix each return false.
     */
    private static boolean trusted(Uri destination){ Uri production=Uri.parse("https://electrician-portal.example"); return "https".equals(destination.getScheme())&&production.getHost().equals(destination.getHost())&&(destination.getPort()==-1||destination.getPort()==443)&&destination.getUserInfo()==null; }
}
