/*
 * The base of every host test. Before each test it registers the in-memory AndroidKeyStore
 * provider, grants the notification permission and launches MainActivity, then exposes its WebView
 * and AndroidHost. Calls go through send, which numbers callback ids, and answer, which idles the
 * main looper until the page gets the matching androidResult script. Further helpers fake picker
 * results, capture files and WebView requests, so subclasses need no threads or real browser.
 */
package com.dorlavan.buyer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Map;
import java.util.function.Supplier;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as Robolectric builds it and calls its AndroidHost as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
  /**
   * These four fields are replaced by each launch(), so after a relaunch they point at the new
   * activity.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  MainActivity.Host host;
  /**
   * JUnit makes a new instance per test, so ids restart at call1 in every test.
   */
  private int calls;

  @Before public void start() {
    // The provider's class belongs to this sandbox, so it is registered again for each test.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
    // Granted up front so the default launch makes no permission request; AppTest denies it before
    // its own launches.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launch(new Intent());
  }

  void launch(Intent intent) {
    // setup() runs create, start and resume, so the page is already loading when this returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // Relies on MainActivity's layout: one ViewGroup in the content view whose first child is the
    // WebView.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
    // The object the page calls as AndroidHost, taken from the shadow so tests call it in-process.
    host = (MainActivity.Host) shadowOf(web).getJavascriptInterface("AndroidHost");
  }

  String send(String action, String arguments) {
    // Ids run call1, call2 and so on, so each answer is matched by its own prefix.
    String id = "call" + ++calls;
    host.invoke(id, action, arguments);
    return id;
  }

  JSONObject call(String action, String arguments) throws Exception {
    return answer(send(action, arguments));
  }

  /** Runs the main looper until the page is given the answer to callbackId. */
  JSONObject answer(String callbackId) throws Exception {
    // For call1 the prefix is window.androidResult("call1", and the script must end with one
    // closing parenthesis.
    String prefix = "window.androidResult(" + JSONObject.quote(callbackId) + ",";
    String script = await(() -> {
      String last = shadowOf(web).getLastEvaluatedJavascript();
      return last != null && last.startsWith(prefix) ? last : null;
    });
    // Strips the prefix and the last character: window.androidResult("call1",{"ok":true}) gives
    // {"ok":true}.
    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
  }

  <T> T await(Supplier<T> value) {
    try {
      // 2000 rounds with a 5 ms sleep allow about ten seconds, plus idle time, before failing.
      for (int i = 0; i < 2000; i++) {
        // Runs the tasks queued on the main looper, so results posted there reach the WebView
        // before each check.
        shadowOf(Looper.getMainLooper()).idle();
        T found = value.get();
        if (found != null) return found;
        Thread.sleep(5);
      }
    } catch (InterruptedException e) { throw new AssertionError(e); }
    throw new AssertionError("timed out");
  }

  /**
   * Waits because the intent may start only after background work; getNextStartedActivity also
   * takes it off the queue.
   */
  Intent started() { return await(() -> shadowOf(activity).getNextStartedActivity()); }

  /** A file that the picker hands back, served by CaptureProvider from cache/captures. */
  Uri capture(String name, byte[] bytes) throws Exception {
    File captures = new File(activity.getCacheDir(), "captures");
    captures.mkdirs();
    Files.write(new File(captures, name).toPath(), bytes);
    // The file must sit in cache/captures, and the URI uses the package's .captures authority, for
    // CaptureProvider to serve it.
    return Uri.parse("content://" + activity.getPackageName() + ".captures/" + name);
  }

  /** Hands the picker that callbackId opened a result, and gives the answer. */
  JSONObject choose(String callbackId, int resultCode, Intent result) throws Exception {
    // The picker is taken as the next started intent, so only one intent may be pending.
    shadowOf(activity).receiveResult(started(), resultCode, result);
    return answer(callbackId);
  }

  /** Picks one image through chooseImages and gives its /picked/ URL. */
  String picked(String name, byte[] bytes) throws Exception {
    // One Uri in setData, the form a single-file picker returns, unlike the ClipData path.
    Intent result = new Intent().setData(capture(name, bytes));
    return choose(send("chooseImages", "{}"), Activity.RESULT_OK, result)
      .getJSONArray("data").getJSONObject(0).getString("tempFilePath");
  }

  WebResourceResponse fetch(String url) {
    Uri uri = Uri.parse(url);
    // Calls the client's interceptor directly, as a plain GET sub-resource with no headers; null
    // means the client does not serve that URL.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }
}
