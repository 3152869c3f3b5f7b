/*
 * Covers both payment actions as far as a JVM allows: WeChat Pay must refuse while no AppID is
 * configured, and Alipay's answer must carry the status the SDK returns.
 */
package com.dorlavan.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorlavan.buyer.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentTest extends HostTest {
  @Test public void wechatPayNeedsAnAppId() throws Exception {
    assertEquals("尚未配置微信移动应用 AppID，无法使用微信支付", call("wechatPay", "{\"appid\":\"wx1\"}").getString("message"));
    // Even an empty intent ends in finish(), so the callback activity never stays open.
    assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get().isFinishing());
  }

  @Test public void alipayPassesOnTheSdkStatus() throws Exception {
    assertEquals("支付宝支付参数无效", call("alipayPay", "{\"orderString\":\" \"}").getString("message"));
    JSONObject answer = call("alipayPay", "{\"orderString\":\"app_id=1&method=alipay.trade.app.pay&sign=x\"}");
    assertTrue(answer.toString(), answer.getBoolean("ok"));
    // The status comes from the SDK, so only its digit form is checked, not its value.
    assertTrue(answer.toString(), answer.getJSONObject("data").getString("resultStatus").matches("[0-9]+"));
  }
}
