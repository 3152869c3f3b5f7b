/*
 * Shows one web page full screen. onCreate loads the "url" extra into a new WebView that
 * MainActivity.configure sets up, and valid() is the static address check, kept apart from
 * loading.
 */
package com.dorlavan.buyer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Shows a campaign page from openWebPage. It has no AndroidHost bridge.
 */
public class ActivityWebActivity extends Activity {
  /**
   * Only HTTPS addresses with a host and without user info are shown, as download() checks.
   */
  static boolean valid(String address) {
    try {
      URI uri = new URI(address);
      return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
    } catch (URISyntaxException ignored) { return false; }
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    WebView web = new WebView(this);
    setContentView(web);
    MainActivity.configure(web.getSettings());
    web.loadUrl(getIntent().getStringExtra("url"));
  }
}
