/*
 * Receives WeChat's payment callback: onCreate has the API object from WechatBridge dispatch the
 * launching intent to this handler, then finishes at once, so the screen never stays open.
 */
package com.dorlavan.buyer.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dorlavan.buyer.WechatBridge;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat opens this activity with a payment's answer, which goes on to WechatBridge.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    WechatBridge.api(this).handleIntent(getIntent(), this);
    finish();
  }
  /**
   * Requests from WeChat are ignored; only responses are relayed.
   */
  @Override public void onReq(BaseReq request) {}
  @Override public void onResp(BaseResp response) { WechatBridge.response(response); }
}
