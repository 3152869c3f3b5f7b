/*
 * Checks openWebPage end to end: a valid HTTPS address starts ActivityWebActivity with it, and
 * that activity loads it into its WebView. Plain HTTP, user info or an unparsable address get the
 * invalid-address message.
 */
package com.dorlavan.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPageTest extends HostTest {
  @Test public void opensHttpsCampaignPages() throws Exception {
    String url = "https://campaign.example/spring?id=3";
    assertTrue(call("openWebPage", "{\"url\":\"" + url + "\"}").getBoolean("ok"));
    Intent intent = started();
    assertEquals(ActivityWebActivity.class.getName(), intent.getComponent().getClassName());
    // The started intent is replayed into a real ActivityWebActivity to see what it loads.
    ActivityWebActivity page = Robolectric.buildActivity(ActivityWebActivity.class, intent).setup().get();
    WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(url, shadowOf(view).getLastLoadedUrl());
    for (String refused : new String[] { "http://campaign.example/", "https://user@campaign.example/", "not an address" })
      assertEquals("活动网址无效", call("openWebPage", "{\"url\":\"" + refused + "\"}").getString("message"));
  }
}
