/*
 * Checks encrypted page storage and the notification rules tied to the signed-in user. Values go
 * through host.setStorage and getStorage into the buyer_secure preferences. The token and user
 * keys written there decide whether notify shows anything, whether a token change clears
 * notifications and whether a tapped notification may navigate the page.
 */
package com.dorlavan.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

public class StorageNotificationTest extends HostTest {
  /**
   * The storage key holding the session token; writing a different value clears notifications.
   */
  static final String TOKEN = "caigoupingtai_buyer_access_token";
  static final String ROUTE = "/pages/support-chat/index?id=12";

  void signIn() {
    host.setStorage(TOKEN, "token-1");
    // User id 42 matches the BUYER:42 owner used by the notifications below.
    host.setStorage("pet_procurement_user", "{\"id\":42}");
  }

  JSONObject notify(String owner, String route, String channel) throws Exception {
    return call("notify", new JSONObject().put("owner", owner).put("route", route).put("channel", channel)
        .put("key", "k1").put("title", "客服").put("body", "您好").toString()).getJSONObject("data");
  }

  /**
   * Counts notifications still posted, through the shadow NotificationManager.
   */
  int posted() { return shadowOf(activity.getSystemService(NotificationManager.class)).size(); }

  @Test public void storesEncryptedValues() {
    host.setStorage("name", "张三");
    assertEquals("张三", host.getStorage("name"));
    SharedPreferences preferences = activity.getSharedPreferences("buyer_secure", Context.MODE_PRIVATE);
    // Stored under a page: prefix and never as plain text.
    assertFalse(preferences.getString("page:name", "").contains("张三"));
    host.removeStorage("name");
    // A removed key reads as an empty string, not null.
    assertEquals("", host.getStorage("name"));
    host.setStorage("name", "张三");
    String stored = preferences.getString("page:name", "");
    int at = stored.indexOf(':') + 1;
    // Flips the first character after the first colon between A and B, so "p:Aq" becomes "p:Bq"
    // and the stored value no longer reads back.
    String tampered = stored.substring(0, at) + (stored.charAt(at) == 'A' ? 'B' : 'A') + stored.substring(at + 1);
    preferences.edit().putString("page:name", tampered).commit();
    assertEquals("", host.getStorage("name"));
    // A value that fails to read gives an empty string and is also deleted from the preferences.
    assertFalse(preferences.contains("page:name"));
  }

  @Test public void newTokenClearsNotifications() throws Exception {
    signIn();
    assertTrue(notify("BUYER:42", ROUTE, "support").getBoolean("shown"));
    // The same token written again keeps the notification; only a different token clears it.
    host.setStorage(TOKEN, "token-1");
    assertEquals(1, posted());
    host.setStorage(TOKEN, "token-2");
    assertEquals(0, posted());
  }

  @Test public void notifiesOnlyTheSignedInOwner() throws Exception {
    // Nothing is shown before sign-in.
    assertFalse(notify("BUYER:42", ROUTE, "support").getBoolean("shown"));
    signIn();
    JSONObject status = call("notificationStatus", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("enabled") && status.getBoolean("active"));
    assertTrue(notify("BUYER:42", ROUTE, "support").getBoolean("shown"));
    assertEquals(1, posted());
    // Every field must match: another role with the same id, an extra query parameter or an ads
    // notice for the messages page all stay hidden.
    assertFalse(notify("SUPPLIER:42", ROUTE, "support").getBoolean("shown"));
    assertFalse(notify("BUYER:42", ROUTE + "&x=1", "support").getBoolean("shown"));
    assertFalse(notify("BUYER:42", "/pages/messages/index?type=notice&messageId=3", "ads").getBoolean("shown"));
    assertEquals(1, posted());
    assertTrue(call("clearNotifications", "{}").getBoolean("ok"));
    assertEquals(0, posted());
  }

  Intent tapped() {
    return new Intent().putExtra("notificationRoute", ROUTE).putExtra("notificationOwner", "BUYER:42");
  }

  /**
   * Calls the client's onPageFinished as if the start page had just loaded.
   */
  void pageFinished() { shadowOf(web).getWebViewClient().onPageFinished(web, AppTest.PAGE); }

  @Test public void tappedNotificationOpensItsRouteOnce() {
    signIn();
    // The expected navigation script, with the route quoted as a JSON string.
    String navigate = "window.AndroidApp.navigate(" + JSONObject.quote(ROUTE) + ")";
    pageFinished();
    // The page has already loaded, so the new intent navigates right away.
    controller.newIntent(tapped());
    assertEquals(navigate, shadowOf(web).getLastEvaluatedJavascript());
    web.evaluateJavascript("later", null);
    pageFinished();
    // A later page load must not replay the route, so the marker script stays last.
    assertEquals("later", shadowOf(web).getLastEvaluatedJavascript());

    launch(tapped());
    web.evaluateJavascript("loading", null);
    pageFinished();
    // On a fresh launch the route waits for onPageFinished; the marker shows that nothing ran
    // before it.
    assertEquals(navigate, shadowOf(web).getLastEvaluatedJavascript());

    host.removeStorage(TOKEN);
    web.evaluateJavascript("signed out", null);
    controller.newIntent(tapped());
    // Once signed out, a tapped notification runs nothing.
    assertEquals("signed out", shadowOf(web).getLastEvaluatedJavascript());
  }
}
