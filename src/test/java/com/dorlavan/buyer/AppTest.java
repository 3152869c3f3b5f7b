/*
 * Checks MainActivity's basics through HostTest's helpers: the local page it loads and serves, the
 * notification prompt, lifecycle hooks forwarded to the page, and the errors AndroidHost gives for
 * bad calls. Each check reads what the WebView last loaded or evaluated through Robolectric
 * shadows.
 */
package com.dorlavan.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends HostTest {
  /**
   * The local address of the bundled start page; StorageNotificationTest reuses it for
   * onPageFinished.
   */
  static final String PAGE = MainActivity.LOCAL + "/assets/www/index.html";

  @Test public void startsAndServesItsPage() throws Exception {
    assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    WebResourceResponse page = fetch(PAGE);
    assertEquals("text/html", page.getMimeType());
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html.contains("AndroidHost.invoke") && html.contains("window.androidResult"));
    // Expected 404 even though the ".." path names the same file, so a traversal is refused rather
    // than resolved.
    assertEquals(404, fetch(MainActivity.LOCAL + "/assets/www/../www/index.html").getStatusCode());
    assertEquals(404, fetch(MainActivity.LOCAL + "/assets/www/missing.js").getStatusCode());
    assertEquals(404, fetch(MainActivity.LOCAL + "/other/index.html").getStatusCode());
    // Addresses outside LOCAL get null, which leaves the request to the WebView itself.
    assertNull(fetch("https://example.com/index.html"));
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("support"));
  }

  @Test public void asksForNotificationsOnce() {
    // Denied first, so this launch must request POST_NOTIFICATIONS. The second launch builds a new
    // activity and must not ask again, so the choice is remembered beyond one activity instance.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launch(new Intent());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    launch(new Intent());
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test public void backPauseAndResumeGoToThePageAndFinishCloses() {
    activity.onBackPressed();
    // Each lifecycle event runs a hook guarded by a window check, so a page without that hook
    // raises no script error.
    assertEquals("window.androidBack && window.androidBack()", shadowOf(web).getLastEvaluatedJavascript());
    controller.pause();
    assertEquals("window.androidPause && window.androidPause()", shadowOf(web).getLastEvaluatedJavascript());
    controller.resume();
    assertEquals("window.androidResume && window.androidResume()", shadowOf(web).getLastEvaluatedJavascript());
    send("finish", "{}");
    // The finish action may complete later, so await idles the looper until the activity is
    // finishing; returning null keeps it waiting.
    await(() -> activity.isFinishing() ? true : null);
  }

  @Test public void refusesUnknownOversizedAndMalformedCalls() throws Exception {
    assertEquals("不支持的设备操作", call("teleport", "{}").getString("message"));
    // 24 << 20 is 25,165,824, so this argument is one character past 24 MiB and must be refused as
    // too large.
    assertEquals("请求过大", call("notify", "x".repeat((24 << 20) + 1)).getString("message"));
    // Arguments that aren't JSON give the generic failure message, not a parse error.
    assertEquals("操作失败，请检查网络或文件后重试", call("notify", "not json").getString("message"));
  }
}
