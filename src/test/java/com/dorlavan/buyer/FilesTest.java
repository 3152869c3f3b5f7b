/*
 * Drives the file and device actions of AndroidHost: image picking, camera capture, reading picked
 * files, clipboard, dialling and cache clearing. Each test sends an action, answers the system
 * intent it starts through Robolectric's receiveResult, and reads the JSON answer the page would
 * get. Picked files come back as LOCAL/picked/ URLs that the WebViewClient serves, and only such
 * URLs are readable afterwards.
 */
package com.dorlavan.buyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FilesTest extends HostTest {
  @Test public void picksImagesAndServesThem() throws Exception {
    // A count above one must turn on EXTRA_ALLOW_MULTIPLE in the picker intent.
    String id = send("chooseImages", "{\"count\":3}");
    Intent picker = started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("image/*", picker.getType());
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // A second request while the first picker is still open is refused at once, which is why call
    // can wait for its answer.
    assertEquals("请先完成当前文件选择", call("chooseImages", "{}").getString("message"));
    // ClipData is how a multi-select picker returns several files; both URIs point into the
    // captures folder.
    ClipData clip = ClipData.newRawUri("", capture("aa.jpg", new byte[] { 1 }));
    clip.addItem(new ClipData.Item(capture("bb.jpg", new byte[] { 2, 2 })));
    Intent result = new Intent();
    result.setClipData(clip);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    JSONArray files = answer(id).getJSONArray("data");
    assertEquals(2, files.length());
    String second = files.getJSONObject(1).getString("tempFilePath");
    assertTrue(second.startsWith(MainActivity.LOCAL + "/picked/"));
    // The second file's URL must be served back byte for byte through the interceptor.
    assertArrayEquals(new byte[] { 2, 2 }, fetch(second).getData().readAllBytes());

    assertEquals("请选择 JPEG、PNG 或 WebP 图片", choose(send("chooseImages", "{}"), Activity.RESULT_OK,
      new Intent().setData(capture("cc.mp4", new byte[] { 3 }))).getString("message"));
    // A cancelled picker still answers the pending call, with the cancelled message.
    assertEquals("已取消选择", choose(send("chooseImages", "{}"), Activity.RESULT_CANCELED, null).getString("message"));
  }

  @Test public void takesAPhotoThroughCaptureProvider() throws Exception {
    String id = send("chooseMedia", "{\"camera\":true}");
    Intent camera = started();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera must write into the app's .captures provider under a .jpg name.
    assertEquals(activity.getPackageName() + ".captures", output.getAuthority());
    assertTrue(output.getLastPathSegment().endsWith(".jpg"));
    // Writes three bytes through the output URI, as the camera app would.
    try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(new byte[] { 9, 9, 9 }); }
    // Camera results carry no data intent; the photo is found through EXTRA_OUTPUT.
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    JSONArray files = answer(id).getJSONArray("data");
    assertEquals(1, files.length());
    assertEquals("image", files.getJSONObject(0).getString("fileType"));
    assertEquals(3, files.getJSONObject(0).getInt("size"));
    // Once answered, the capture file must be gone from cache/captures, while its size of 3 still
    // shows in the answer.
    assertFalse(new File(activity.getCacheDir(), "captures/" + output.getLastPathSegment()).exists());
  }

  @Test public void readsOnlyPickedFiles() throws Exception {
    // picked() goes through chooseImages, the only way to get a path that readFile accepts.
    String path = picked("dd.jpg", new byte[] { 4, 5, 6, 7 });
    JSONObject read = call("readFile", new JSONObject().put("path", path).toString()).getJSONObject("data");
    assertArrayEquals(new byte[] { 4, 5, 6, 7 }, Base64.decode(read.getString("base64"), Base64.DEFAULT));
    assertEquals(4, call("fileStat", new JSONObject().put("path", path).toString()).getJSONObject("data").getInt("size"));
    // A /picked/ URL that no picker returned is refused as expired.
    assertEquals("所选文件已失效，请重新选择", call("readFile",
      new JSONObject().put("path", MainActivity.LOCAL + "/picked/other.jpg").toString()).getString("message"));
  }

  @Test public void clipboardDialAndCache() throws Exception {
    assertTrue(call("clipboard", "{\"text\":\"订单 42\"}").getBoolean("ok"));
    // The read answer nests the text under data.data.
    assertEquals("订单 42", call("readClipboard", "{}").getJSONObject("data").getString("data"));
    assertTrue(call("phone", "{\"phone\":\"+86 138-0000-0000\"}").getBoolean("ok"));
    Intent dial = started();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The number goes into the tel: URI as written, spaces and dashes kept; ACTION_DIAL only fills
    // the dialler.
    assertEquals("tel:+86 138-0000-0000", dial.getData().toString());
    // Letters make the number invalid.
    assertEquals("电话号码无效", call("phone", "{\"phone\":\"call me\"}").getString("message"));
    assertTrue(call("clearCache", "{}").getBoolean("ok"));
  }
}
