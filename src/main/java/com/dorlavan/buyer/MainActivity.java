/*
 * Runs a single-page web app from bundled assets inside a WebView and gives it a JavaScript bridge
 * named AndroidHost. Through the bridge the page can keep data in SecureStore, call the configured
 * backend, pick or capture media, download PDFs and trigger device actions. shouldInterceptRequest
 * serves the assets and picked files from the LOCAL origin. Bridge calls enter through Host.invoke
 * and run on a small executor, and most of them answer via result(), which calls
 * window.androidResult on the UI thread using the page's callback id. Media picking is split
 * between chooseMedia and onActivityResult, which share the picker fields and the picked set of
 * cache file names.
 */
package com.dorlavan.buyer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Virtual origin for the page. shouldInterceptRequest answers every request for this host
   * itself, with an asset, a picked file or a 404.
   */
  static final String LOCAL = "https://appassets.androidplatform.net";
  /**
   * Three worker threads run bridge actions and picker copies off the UI and JavaScript threads.
   * onDestroy calls shutdownNow on it, which interrupts any running work.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(3);
  private WebView web;
  private SecureStore store;
  /**
   * Non-null while a picker or camera activity is open. chooseMedia refuses a second request while
   * it is set, and onActivityResult clears it.
   */
  private String pickerCallback;
  private boolean pickerVideo;
  private boolean pickerMixed;
  /**
   * Clamped by chooseMedia to the range 1 to 9, and forced to 1 for video.
   */
  private int pickerCount = 1;
  /**
   * Content URI that the camera writes into. It is null when the current pick is not a capture.
   */
  private Uri captureUri;
  /**
   * Set by the first onPageFinished. openNotification waits for it so that a route from the launch
   * intent is applied only after the page has loaded.
   */
  private boolean pageReady;
  /**
   * Volatile because onPause and onResume write it on the UI thread, while the notificationStatus
   * action reads it on an executor thread.
   */
  private volatile boolean foreground;
  /**
   * Bare file names, not paths, of cache files that onActivityResult has copied. It is
   * synchronized because executor threads add to it and read it, and the WebView's request thread
   * also reads it.
   */
  private final Set<String> picked = Collections.synchronizedSet(new HashSet<>());

  @SuppressLint("AddJavascriptInterface")
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    store = new SecureStore(this);
    web = new WebView(this);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xfff7f8fa);
    web.setBackgroundColor(0xfff7f8fa);
    root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Pads the root by the system bars, display cutout and keyboard so the page is not drawn
    // beneath them, then consumes the insets.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // API 30 and later can ask for typed insets, including the IME. Older versions fall back to
      // the deprecated system-window insets.
      if (Build.VERSION.SDK_INT >= 30) {
        var system = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout()
          | WindowInsets.Type.ime());
        view.setPadding(system.left, system.top, system.right, system.bottom);
        return WindowInsets.CONSUMED;
      }
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    // Asks for an insets pass so the listener runs for the first layout.
    root.requestApplyInsets();
    configure(web.getSettings());
    WebView.setWebContentsDebuggingEnabled(false);
    // Cookies are off and DOM storage is disabled in configure. The page is expected to keep its
    // state through getStorage and setStorage instead.
    CookieManager.getInstance().setAcceptCookie(false);
    web.addJavascriptInterface(new Host(), "AndroidHost");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        pageReady = true;
        // The first page load also applies any notification route the activity was launched with.
        openNotification();
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation. Only the app's own index page may load in this
        // WebView, and every other link is blocked.
        return !request.getUrl().toString().equals(LOCAL + "/assets/www/index.html");
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Requests to other hosts return null, which lets the WebView load them normally.
        if (!"appassets.androidplatform.net".equals(uri.getHost())) return null;
        String path = uri.getPath();
        try {
          // A path containing ".." is refused, so it cannot climb out of the www asset folder or
          // the cache directory.
          if (path == null || path.contains("..")) return denied();
          InputStream data;
          // Asset paths are relative to the assets root, so the "www/" prefix is kept.
          if (path.startsWith("/assets/www/")) data = getAssets().open(path.substring("/assets/".length()));
          else if (path.startsWith("/picked/")) {
            // A picked file is served only if its name was recorded by onActivityResult.
            String name = path.substring("/picked/".length());
            if (!picked.contains(name)) return denied();
            data = new FileInputStream(new File(getCacheDir(), name));
          } else return denied();
          // The type is guessed from the extension, and js, css and svg are set explicitly. If
          // nothing matches, the response uses application/octet-stream.
          String type = URLConnection.guessContentTypeFromName(path);
          if (path.endsWith(".js")) type = "application/javascript";
          if (path.endsWith(".css")) type = "text/css";
          if (path.endsWith(".svg")) type = "image/svg+xml";
          return new WebResourceResponse(type == null ? "application/octet-stream" : type, "UTF-8", data);
        } catch (IOException ignored) { return denied(); }
      }
    });
    web.setWebChromeClient(new WebChromeClient());
    BuyerNotifications.channels(this);
    // On API 33 and later the notification permission is requested at most once. The preference
    // flag is set before the request, so a refusal is not asked again. Request code 72 is not
    // handled in this class.
    if (Build.VERSION.SDK_INT >= 33 && !BuyerNotifications.enabled(this)
      && !getPreferences(MODE_PRIVATE).getBoolean("notificationAsked", false)) {
      getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked", true).apply();
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 72);
    }
    // Paired with WechatBridge.detach in onDestroy.
    WechatBridge.attach(this);
    web.loadUrl(LOCAL + "/assets/www/index.html");
  }

  /**
   * Also applied to ActivityWebActivity's WebView.
   */
  @SuppressLint("SetJavaScriptEnabled")
  static void configure(WebSettings settings) {
    // JavaScript is on. DOM storage, file access, content access, mixed content and new windows
    // are all off.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
  }

  /**
   * Called from both onPageFinished and onNewIntent. The pageReady guard drops calls that arrive
   * before the first load.
   */
  private void openNotification() {
    if (!pageReady) return;
    String route = getIntent().getStringExtra("notificationRoute");
    String owner = getIntent().getStringExtra("notificationOwner");
    // The route extra is removed once read, so a later onPageFinished or reload does not navigate
    // a second time.
    getIntent().removeExtra("notificationRoute");
    // The page is told to navigate only when the route passes validRoute, the owner extra matches
    // BuyerNotifications.owner for the store, and a stored access token exists. JSONObject.quote
    // turns the route into a JavaScript string literal.
    if (route != null && BuyerNotifications.validRoute(route)
      && BuyerNotifications.owner(store).equals(owner)
      && !store.get("page:caigoupingtai_buyer_access_token").isEmpty())
      web.evaluateJavascript("window.AndroidApp.navigate(" + JSONObject.quote(route) + ")", null);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent replaces the intent so that openNotification reads the extras of the new intent.
    setIntent(intent);
    openNotification();
  }
  @Override protected void onPause() {
    foreground = false;
    // The "window.androidPause &&" guard keeps the call harmless when the page has not defined the
    // hook. The same pattern is used for back and resume.
    if (web != null) web.evaluateJavascript("window.androidPause && window.androidPause()", null);
    super.onPause();
  }
  /**
   * A 404 response with an empty body, used for every refused or unreadable local request.
   */
  private WebResourceResponse denied() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }
  /**
   * The back button is handed wholly to the page. The activity closes only when the page sends the
   * finish action.
   */
  @Override public void onBackPressed() { web.evaluateJavascript("window.androidBack && window.androidBack()", null); }
  @Override public void onResume() {
    super.onResume();
    foreground = true;
    if (web != null) web.evaluateJavascript("window.androidResume && window.androidResume()", null);
  }
  @Override public void onDestroy() {
    WechatBridge.detach(this);
    // Pending bridge work is interrupted. A late answer from it is dropped by the isDestroyed
    // check in result.
    executor.shutdownNow();
    // The interface is removed before destroy so no more bridge calls can reach this activity.
    if (web != null) { web.removeJavascriptInterface("AndroidHost"); web.destroy(); }
    super.onDestroy();
  }

  final class Host {
    @JavascriptInterface public String config() {
      return new JSONObject(Map.of("debug", BuildConfig.DEBUG, "apiBaseUrl", apiBase(),
          "wechatAppId", BuildConfig.WECHAT_APP_ID, "versionName", BuildConfig.VERSION_NAME)).toString();
    }
    /**
     * Every page key gets the "page:" prefix, which keeps page entries in their own namespace
     * within SecureStore.
     */
    @JavascriptInterface public String getStorage(String key) { return store.get("page:" + key); }
    @JavascriptInterface public void setStorage(String key, String value) {
      // Any change to the access token, such as login, logout or a new account, clears
      // notifications posted for the previous session. Writing the same value again clears
      // nothing.
      if (key.equals("caigoupingtai_buyer_access_token") && !value.equals(store.get("page:" + key)))
        BuyerNotifications.clear(MainActivity.this);
      store.put("page:" + key, value);
    }
    @JavascriptInterface public void removeStorage(String key) {
      store.remove("page:" + key);
      if (key.equals("caigoupingtai_buyer_access_token")) BuyerNotifications.clear(MainActivity.this);
    }
    @JavascriptInterface public void invoke(String callbackId, String action, String arguments) {
      // The size check runs before parsing. 24 << 20 is 25,165,824 characters, and larger argument
      // strings are rejected at once.
      if (arguments.length() > 24 << 20) { result(callbackId, null, "请求过大"); return; }
      // Work moves to the executor. Actions that touch views or start activities go back to the UI
      // thread with runOnUiThread.
      executor.execute(() -> {
        try {
          JSONObject args = new JSONObject(arguments);
          switch (action) {
            case "notificationStatus" -> result(callbackId, new JSONObject()
              .put("enabled", BuyerNotifications.enabled(MainActivity.this))
              .put("active", foreground), null);
            case "notify" -> result(callbackId, new JSONObject()
              .put("shown", BuyerNotifications.show(MainActivity.this, store, args)), null);
            case "clearNotifications" -> {
              BuyerNotifications.clear(MainActivity.this);
              result(callbackId, new JSONObject(), null);
            }
            case "request" -> result(callbackId, http(args), null);
            // chooseImages is chooseMedia limited to images, without mixed types or the camera.
            case "chooseImages" -> runOnUiThread(() -> chooseMedia(callbackId, args.optInt("count", 1), false, false, false));
            case "chooseMedia" -> runOnUiThread(() -> chooseMedia(callbackId,
                args.optInt("count", 1), args.optBoolean("video"), args.optBoolean("mixed"),
                args.optBoolean("camera")));
            case "uploadFile" -> result(callbackId, uploadFile(args), null);
            case "readFile" -> result(callbackId, new JSONObject()
              .put("base64", Base64.encodeToString(readLimited(new FileInputStream(pickedFile(args.getString("path"))), 5 << 20), Base64.NO_WRAP)), null);
            // The size in bytes of a picked file, checked through pickedFile.
            case "fileStat" -> result(callbackId, new JSONObject().put("size", pickedFile(args.getString("path")).length()), null);
            case "download" -> result(callbackId, download(args.getString("url")), null);
            case "openDocument" -> runOnUiThread(() -> openDocument(callbackId, args.optString("path")));
            case "openWebPage" -> runOnUiThread(() -> {
              String address = args.optString("url");
              if (!ActivityWebActivity.valid(address)) result(callbackId, null, "活动网址无效");
              else {
                startActivity(new Intent(MainActivity.this, ActivityWebActivity.class).putExtra("url", address));
                result(callbackId, new JSONObject(), null);
              }
            });
            case "clearCache" -> runOnUiThread(() -> { web.clearCache(true); result(callbackId, new JSONObject(), null); });
            case "clipboard" -> runOnUiThread(() -> { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("采购平台", args.optString("text"))); result(callbackId, new JSONObject(), null); });
            case "readClipboard" -> runOnUiThread(() -> {
              try {
                ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
                CharSequence value = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
                String text = value == null ? "" : value.toString();
                result(callbackId, new JSONObject().put("data", text.substring(0, Math.min(text.length(), 2000))), null);
              } catch (Exception ignored) { result(callbackId, null, "无法读取剪贴板，请长按输入框粘贴"); }
            });
            case "phone" -> runOnUiThread(() -> {
              String number = args.optString("phone");
              if (!number.matches("[+0-9 -]{3,25}")) result(callbackId, null, "电话号码无效");
              else try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                result(callbackId, new JSONObject(), null);
              } catch (ActivityNotFoundException ignored) { result(callbackId, null, "设备没有拨号应用"); }
            });
            case "wechatPay" -> runOnUiThread(() -> WechatBridge.pay(MainActivity.this, callbackId, args));
            // Unlike wechatPay, this is called directly on the executor thread.
            case "alipayPay" -> AlipayBridge.pay(MainActivity.this, callbackId, args);
            // Closes the activity and sends no result back to the page.
            case "finish" -> runOnUiThread(MainActivity.this::finish);
            default -> result(callbackId, null, "不支持的设备操作");
          }
        } catch (Exception e) {
          // IllegalArgumentException messages in this class are text meant for the user, so they
          // are passed through. Any other failure, including a JSONException from a missing
          // argument, gets a generic message.
          result(callbackId, null, e instanceof IllegalArgumentException ? e.getMessage() : "操作失败，请检查网络或文件后重试");
        }
      });
    }
  }

  /**
   * Builds an envelope of {"ok":true,"data":...} or {"ok":false,"message":...}, where a null data
   * becomes JSON null. For example, result("7", new JSONObject(), null) runs
   * window.androidResult("7", {"ok":true,"data":{}}).
   */
  void result(String callbackId, Object data, String message) {
    try {
      var value = new JSONObject().put("ok", message == null);
      if (message == null) value.put("data", data == null ? JSONObject.NULL : data);
      else value.put("message", message);
      String script = "window.androidResult(" + JSONObject.quote(callbackId) + "," + value + ")";
      // evaluateJavascript must run on the UI thread, and once the activity is destroyed the
      // answer is dropped.
      runOnUiThread(() -> { if (!isDestroyed()) web.evaluateJavascript(script, null); });
    } catch (JSONException ignored) {}
  }

  private String apiBase() { return BuildConfig.API_BASE_URL; }
  /**
   * The target must match the backend base in scheme, host and port, carry no user info, sit under
   * the base path and already be normalized. With a base path of "/api", "/api/orders" passes,
   * "/apix" fails because the prefix needs the slash, and "/api/../x" fails the normalize check.
   * An explicit default port such as 443 differs from the base's -1, so it fails.
   */
  private URI apiTarget(String input) {
    URI target = URI.create(input), base = URI.create(apiBase());
    if (!Objects.equals(target.getScheme(), base.getScheme()) || !Objects.equals(target.getHost(), base.getHost())
      || target.getPort() != base.getPort() || target.getUserInfo() != null
      || !target.getPath().startsWith(base.getPath() + "/") || !target.normalize().equals(target))
      throw new IllegalArgumentException("请求地址不属于当前后端");
    // HTTPS is required on top of matching the base, so an http base would refuse every request.
    if (!"https".equals(target.getScheme())) throw new IllegalArgumentException("正式版仅允许 HTTPS");
    return target;
  }

  private JSONObject http(JSONObject args) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) apiTarget(args.getString("url")).toURL().openConnection();
    // Redirects are not followed, so a 3xx reply reaches the page as its status code.
    connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
    try {
      String method = args.optString("method", "GET");
      // Any other method string is refused before the connection is used.
      if (!Set.of("GET", "POST", "PUT", "PATCH", "DELETE").contains(method)) throw new IllegalArgumentException("请求方法无效");
      connection.setRequestMethod(method);
      JSONObject headers = args.optJSONObject("headers");
      if (headers != null) {
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
          String name = names.next();
          // Only these three header names, compared without regard to case, are forwarded. Any
          // other header is dropped without an error.
          if (Set.of("authorization", "content-type", "idempotency-key").contains(name.toLowerCase(Locale.ROOT)))
            connection.setRequestProperty(name, headers.getString(name));
        }
      }
      String body = args.optString("body", "");
      // A GET sends no body. When binary is true, the body is Base64-decoded; otherwise it is sent
      // as UTF-8.
      if (!Set.of("GET", "HEAD").contains(method)) {
        byte[] bytes = args.optBoolean("binary") ? Base64.decode(body, Base64.DEFAULT) : body.getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sets Content-Length and avoids buffering the body.
        connection.setDoOutput(true); connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
      }
      int code = connection.getResponseCode();
      // Status codes of 400 and above are read from the error stream, which can be null, and then
      // the data is an empty string.
      InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      // The response body is decoded as UTF-8 and capped at 12 MiB.
      return new JSONObject().put("statusCode", code).put("data", in == null ? "" :
        new String(readLimited(in, 12 << 20), StandardCharsets.UTF_8));
    } finally { connection.disconnect(); }
  }

  /**
   * The input stream is closed on exit. The limit is checked after each chunk, so exactly max
   * bytes are accepted and max + 1 throws.
   */
  static byte[] readLimited(InputStream input, int max) throws IOException {
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192]; int total = 0, read;
      while ((read = input.read(chunk)) != -1) {
        total += read; if (total > max) throw new IllegalArgumentException("文件超过允许大小");
        output.write(chunk, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Accepts the tempFilePath URL given out by onActivityResult. The scheme and host must equal
   * LOCAL, and only the last path segment is checked against picked, so the path before it is not
   * looked at.
   */
  private File pickedFile(String url) {
    Uri uri = Uri.parse(url); String name = uri.getLastPathSegment();
    if (!LOCAL.equals(uri.getScheme() + "://" + uri.getHost()) || name == null || !picked.contains(name))
      throw new IllegalArgumentException("所选文件已失效，请重新选择");
    return new File(getCacheDir(), name);
  }

  /**
   * Runs on the UI thread, which is where the bridge cases call it from.
   */
  private void chooseMedia(String callbackId, int count, boolean video, boolean mixed, boolean camera) {
    // Only one picker may be open at a time, since onActivityResult has a single set of picker
    // fields to read.
    if (pickerCallback != null) { result(callbackId, null, "请先完成当前文件选择"); return; }
    pickerCallback = callbackId; pickerVideo = video; pickerMixed = mixed;
    // A count of 20 becomes 9, a count of 0 or less becomes 1, and video always allows 1.
    pickerCount = video ? 1 : Math.max(1, Math.min(count, 9));
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(video ? "video/mp4" : "image/*")
      .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pickerCount > 1);
    try {
      if (mixed) intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
          new String[] { "image/jpeg", "image/png", "image/webp", "video/mp4" });
      if (camera) {
        // The camera replaces the picker intent entirely. An empty file is created under
        // cache/captures, and the camera is given a content URI for it under the package's
        // ".captures" authority.
        File directory = new File(getCacheDir(), "captures"); directory.mkdirs();
        File file = new File(directory, UUID.randomUUID() + (video ? ".mp4" : ".jpg"));
        file.createNewFile();
        captureUri = Uri.parse("content://" + getPackageName() + ".captures/" + file.getName());
        intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Grant flags cover the intent's data and ClipData but not extras, so the output URI is
        // also attached as ClipData.
        intent.setClipData(ClipData.newRawUri("capture", captureUri));
        // Video capture asks the camera for at most 60 seconds and 50 MiB.
        if (video) intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
          .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50L << 20);
      }
      // onActivityResult matches request code 41.
      startActivityForResult(intent, 41);
    } catch (IOException ignored) {
      // The picker state is reset and any capture file is removed so that a later pick can start.
      pickerCallback = null; clearCapture(captureUri); captureUri = null;
      result(callbackId, null, "Camera unavailable");
    } catch (ActivityNotFoundException ignored) {
      pickerCallback = null; clearCapture(captureUri); captureUri = null;
      result(callbackId, null, "设备没有文件选择器");
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != 41) return;
    // The picker fields are copied and cleared on the UI thread before the copy work starts. A new
    // chooseMedia can then begin without changing what this result uses.
    String callback = pickerCallback; boolean video = pickerVideo; boolean mixed = pickerMixed; int max = pickerCount;
    Uri capture = captureUri; captureUri = null; pickerCallback = null;
    if (callback == null) return;
    // A cancel, or success with neither returned data nor a capture URI, reports a cancelled pick.
    if (resultCode != RESULT_OK || (data == null && capture == null)) {
      clearCapture(capture); result(callback, null, "已取消选择"); return;
    }
    executor.execute(() -> {
      try {
        List<Uri> uris = new ArrayList<>();
        // A capture takes priority. Multiple selections are cut to max, so choosing 12 images with
        // max 9 keeps the first 9.
        if (capture != null) uris.add(capture);
        else if (data.getClipData() != null) for (int i = 0; i < Math.min(data.getClipData().getItemCount(), max); i++)
          uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        JSONArray result = new JSONArray();
        for (Uri uri : uris) {
          String type = getContentResolver().getType(uri);
          // The type comes from the content resolver, not the file name. Mixed mode allows MP4 and
          // the three image types.
          Set<String> allowed = mixed ? Set.of("video/mp4", "image/jpeg", "image/png", "image/webp")
            : video ? Set.of("video/mp4") : Set.of("image/jpeg", "image/png", "image/webp");
          if (!allowed.contains(type == null ? "" : type)) throw new IllegalArgumentException(
            video ? "请选择 MP4 视频" : "请选择 JPEG、PNG 或 WebP 图片");
          boolean isVideo = "video/mp4".equals(type);
          // The suffix encodes the type, and uploadFile later reads the MIME type back from it.
          String suffix = isVideo ? ".mp4" : type.equals("image/png") ? ".png" : type.equals("image/webp") ? ".webp" : ".jpg";
          String name = UUID.randomUUID() + suffix; File target = new File(getCacheDir(), name);
          try (InputStream input = getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(target)) {
            // Copying stops at 50 MiB for video and 5 MiB for images. A partial target file is
            // deleted before the error goes on.
            copyLimited(input, output, (isVideo ? 50L : 5L) << 20);
          } catch (Exception e) { target.delete(); throw e; }
          // A name is added to picked only after its copy has finished.
          picked.add(name);
          result.put(new JSONObject().put("tempFilePath", LOCAL + "/picked/" + name)
            .put("size", target.length()).put("fileType", isVideo ? "video" : "image"));
        }
        result(callback, result, null);
      } catch (Exception e) { result(callback, null, e.getMessage() == null ? "无法读取文件" : e.getMessage()); }
      finally { clearCapture(capture); }
    });
  }

  private void clearCapture(Uri uri) {
    if (uri == null) return;
    // Removes the read and write grants given to the camera app for this URI.
    revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    new File(getCacheDir(), "captures/" + uri.getLastPathSegment()).delete();
  }

  /**
   * Neither stream is closed, so the caller owns both. The limit works the same way as in
   * readLimited.
   */
  static void copyLimited(InputStream input, OutputStream output, long max) throws IOException {
    byte[] chunk = new byte[16384]; long total = 0; int read;
    while ((read = input.read(chunk)) != -1) {
      total += read; if (total > max) throw new IllegalArgumentException("文件超过允许大小");
      output.write(chunk, 0, read);
    }
  }

  private JSONObject uploadFile(JSONObject args) throws Exception {
    URI target = apiTarget(args.getString("url"));
    File source = pickedFile(args.getString("path"));
    // The MIME type is taken from the suffix that onActivityResult gave the file.
    boolean video = source.getName().endsWith(".mp4");
    // The size is checked before any connection is opened, using the same 50 MiB and 5 MiB limits
    // as the copy.
    if (source.length() > (video ? 50L : 5L) << 20) throw new IllegalArgumentException("文件超过允许大小");
    String field = args.optString("name", "file");
    // The field name is placed between quotes in the part header without escaping, so only 1 to 50
    // letters, digits, underscores and hyphens are allowed.
    if (!field.matches("[a-zA-Z0-9_-]{1,50}")) throw new IllegalArgumentException("上传字段无效");
    String mime = video ? "video/mp4" : source.getName().endsWith(".png") ? "image/png"
      : source.getName().endsWith(".webp") ? "image/webp" : "image/jpeg";
    // A random boundary of "AndroidUpload" plus 32 hex characters.
    String boundary = "AndroidUpload" + UUID.randomUUID().toString().replace("-", "");
    byte[] before = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
      + "\"; filename=\"" + source.getName() + "\"\r\nContent-Type: " + mime + "\r\n\r\n")
      .getBytes(StandardCharsets.UTF_8);
    byte[] after = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
    connection.setConnectTimeout(15000); connection.setReadTimeout(180000); connection.setInstanceFollowRedirects(false);
    try {
      connection.setRequestMethod("POST"); connection.setDoOutput(true);
      // The Content-Type is set here, and the header allow list below leaves out content-type, so
      // the page cannot replace it.
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      JSONObject headers = args.optJSONObject("headers");
      if (headers != null) {
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (Set.of("authorization", "idempotency-key").contains(key.toLowerCase(Locale.ROOT)))
            connection.setRequestProperty(key, headers.getString(key));
        }
      }
      // This length must equal the bytes actually written. For example, a 150-byte header, a
      // 1,000,000-byte file and a 50-byte trailer give 1,000,200.
      connection.setFixedLengthStreamingMode(before.length + source.length() + after.length);
      try (OutputStream output = connection.getOutputStream(); InputStream input = new FileInputStream(source)) {
        // The part header, then the file, then the closing boundary, in this order.
        output.write(before); copyLimited(input, output, 50L << 20); output.write(after);
      }
      int code = connection.getResponseCode();
      InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      // The reply body is capped at 1 MiB. The 180-second read timeout above leaves time for large
      // uploads.
      return new JSONObject().put("statusCode", code).put("data", in == null ? "" :
        new String(readLimited(in, 1 << 20), StandardCharsets.UTF_8));
    } finally { connection.disconnect(); }
  }

  private JSONObject download(String address) throws Exception {
    // Any HTTPS host is accepted here, not only the backend, as long as it carries no user info.
    URI uri = URI.create(address);
    if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null)
      throw new IllegalArgumentException("下载地址必须为 HTTPS");
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
    try {
      // Only a 200 counts as success. Since redirects are off, a 3xx reply also fails.
      if (connection.getResponseCode() != 200) throw new IllegalArgumentException("文件下载失败");
      byte[] bytes = readLimited(connection.getInputStream(), 20 << 20);
      // The first five bytes must be the "%PDF-" signature.
      if (bytes.length < 5 || !new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"))
        throw new IllegalArgumentException("发票文件不是 PDF");
      String name = UUID.randomUUID() + ".pdf";
      File directory = new File(getCacheDir(), "documents"); directory.mkdirs();
      try (OutputStream output = new FileOutputStream(new File(directory, name))) { output.write(bytes); }
      // Only the file name is returned. The page passes it to openDocument.
      return new JSONObject().put("path", name);
    } finally { connection.disconnect(); }
  }

  private void openDocument(String callbackId, String name) {
    // The pattern fits the UUID names that download creates, and the file must exist under
    // cache/documents.
    if (!name.matches("[a-f0-9-]+\\.pdf") || !new File(getCacheDir(), "documents/" + name).isFile()) {
      result(callbackId, null, "发票文件不存在"); return;
    }
    // A content URI under the package's ".documents" authority, with a read grant so the viewer
    // app can open it.
    Uri uri = Uri.parse("content://" + getPackageName() + ".documents/" + name);
    try {
      startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
      result(callbackId, new JSONObject(), null);
    } catch (ActivityNotFoundException e) { result(callbackId, null, "请安装 PDF 阅读器后重试"); }
  }
}
