package com.dorlavan.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The API host resolves to this machine through the hosts file that surefire's argLine names.
 */
public class NetworkTest extends HostTest {
  static final String BASE = BuildConfig.API_BASE_URL;
  final MockWebServer server = new MockWebServer();

  @Before public void serve() throws Exception {
    String name = URI.create(BASE).getHost();
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(name).build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
      .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    server.start(InetAddress.getByName(name), 443);
  }

  @After public void stop() throws Exception { server.shutdown(); }

  JSONObject request(JSONObject arguments) throws Exception { return call("request", arguments.toString()); }

  @Test public void configGivesBuildConfigValues() throws Exception {
    JSONObject config = new JSONObject(host.config());
    assertEquals(BuildConfig.API_BASE_URL, config.getString("apiBaseUrl"));
    assertEquals(BuildConfig.VERSION_NAME, config.getString("versionName"));
    assertEquals(BuildConfig.WECHAT_APP_ID, config.getString("wechatAppId"));
  }

  @Test public void requestSendsAllowedHeadersAndGivesStatusAndBody() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"id\":7}"));
    JSONObject headers = new JSONObject().put("Authorization", "Bearer t").put("X-Other", "no");
    JSONObject data = request(new JSONObject().put("url", BASE + "/orders").put("method", "POST")
      .put("body", "订单").put("headers", headers)).getJSONObject("data");
    assertEquals(201, data.getInt("statusCode"));
    assertEquals("{\"id\":7}", data.getString("data"));
    RecordedRequest sent = server.takeRequest();
    assertEquals("POST /api/orders", sent.getMethod() + " " + sent.getPath());
    assertEquals("订单", sent.getBody().readUtf8());
    assertEquals("Bearer t", sent.getHeader("Authorization"));
    assertNull(sent.getHeader("X-Other"));

    server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
    data = request(new JSONObject().put("url", BASE + "/orders/9")).getJSONObject("data");
    assertEquals(404, data.getInt("statusCode"));
    assertEquals("missing", data.getString("data"));
    assertEquals("GET", server.takeRequest().getMethod());
  }

  @Test public void requestRefusesOtherTargetsAndMethods() throws Exception {
    for (String url : new String[] { "https://other.example/api/orders", BASE + "x/orders",
        BASE.replace("https:", "http:") + "/orders", BASE + "/a/../orders" })
      assertEquals(url, "请求地址不属于当前后端", request(new JSONObject().put("url", url)).getString("message"));
    assertEquals("请求方法无效", request(new JSONObject().put("url", BASE + "/orders").put("method", "TRACE")).getString("message"));
    assertEquals(0, server.getRequestCount());
  }

  @Test public void uploadPostsOnePickedFile() throws Exception {
    String path = picked("0a1b.jpg", new byte[] { 1, 2, 3 });
    server.enqueue(new MockResponse().setBody("uploaded"));
    JSONObject data = call("uploadFile", new JSONObject().put("url", BASE + "/files").put("path", path)
      .put("name", "avatar").toString()).getJSONObject("data");
    assertEquals("uploaded", data.getString("data"));
    RecordedRequest sent = server.takeRequest();
    assertTrue(sent.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
    String body = sent.getBody().readString(StandardCharsets.ISO_8859_1);
    assertTrue(body.contains("name=\"avatar\"") && body.contains("Content-Type: image/jpeg\r\n\r\n\u0001\u0002\u0003\r\n--"));
    assertEquals("上传字段无效", call("uploadFile", new JSONObject().put("url", BASE + "/files").put("path", path)
      .put("name", "a\"b").toString()).getString("message"));
  }

  @Test public void downloadKeepsPdfForTheViewer() throws Exception {
    server.enqueue(new MockResponse().setBody("%PDF-1.4 invoice"));
    String name = call("download", new JSONObject().put("url", BASE + "/invoice").toString())
      .getJSONObject("data").getString("path");
    assertTrue(call("openDocument", new JSONObject().put("path", name).toString()).getBoolean("ok"));
    Intent view = started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".documents/" + name);
    assertEquals(uri, view.getData());
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertEquals("%PDF-1.4 invoice", new String(in.readAllBytes()));
    }
    assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openOutputStream(uri));

    server.enqueue(new MockResponse().setBody("<html>"));
    assertEquals("发票文件不是 PDF", call("download", new JSONObject().put("url", BASE + "/invoice").toString()).getString("message"));
    server.enqueue(new MockResponse().setResponseCode(500).setBody("%PDF-"));
    assertEquals("文件下载失败", call("download", new JSONObject().put("url", BASE + "/invoice").toString()).getString("message"));
    assertEquals("发票文件不存在", call("openDocument", "{\"path\":\"0000.pdf\"}").getString("message"));
  }
}
