/*
 * Starts WeChat Pay for a request id and later passes the SDK's payment reply to the attached
 * MainActivity through host.result. Static fields hold a weak reference to that activity and one
 * pending request: its id, operation and start time. begin admits a new request only when none is
 * pending or the pending one is at least 180 seconds old. response clears the pending id and
 * reports an empty JSON object on success or an error message otherwise.
 */
package com.dorlavan.buyer;

import android.content.Context;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class WechatBridge {
    private static WeakReference<MainActivity> activity = new WeakReference<>(null);
    private static String callback;
    private static String operation;
    private static long issuedAt;

    static void attach(MainActivity host) {
        activity = new WeakReference<>(host);
    }

    static void detach(MainActivity host) {
        // Only the attached activity can detach itself, so an older instance detaching late leaves
        // a newer one attached.
        if (activity.get() == host) {
            activity.clear();
            callback = null;
        }
    }

    public static IWXAPI api(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, BuildConfig.WECHAT_APP_ID, true);
        api.registerApp(BuildConfig.WECHAT_APP_ID);
        return api;
    }

    private static IWXAPI begin(MainActivity host, String id, String action) {
        if (BuildConfig.WECHAT_APP_ID.isBlank()) {
            host.result(id, null, "尚未配置微信移动应用 AppID，无法使用微信支付");
            return null;
        }
        // A pending request blocks new ones for 180000 ms. After that, for example 200 s later,
        // its id is overwritten and its reply goes to the new id.
        if (callback != null && System.currentTimeMillis() - issuedAt < 180_000) {
            host.result(id, null, "请先完成正在进行的微信操作");
            return null;
        }
        IWXAPI api = api(host);
        if (!api.isWXAppInstalled()) {
            host.result(id, null, "请先安装微信");
            return null;
        }
        callback = id;
        operation = action;
        issuedAt = System.currentTimeMillis();
        return api;
    }

    static void pay(MainActivity host, String id, JSONObject request) {
        IWXAPI api = begin(host, id, "pay");
        if (api == null) return;
        try {
            PayReq payment = new PayReq();
            payment.appId = request.getString("appid");
            // A request whose appid differs from the configured AppID takes the same error path as
            // a failed sendReq.
            if (!BuildConfig.WECHAT_APP_ID.equals(payment.appId)) throw new IllegalArgumentException();
            payment.partnerId = request.getString("partnerid");
            payment.prepayId = request.getString("prepayid");
            payment.packageValue = request.getString("package");
            payment.nonceStr = request.getString("noncestr");
            payment.timeStamp = request.getString("timestamp");
            payment.sign = request.getString("sign");
            if (!api.sendReq(payment)) throw new IllegalArgumentException();
        } catch (Exception error) {
            // Clearing callback lets the next request start at once instead of waiting out the
            // 180-second window.
            callback = null;
            host.result(id, null, "无法打开微信支付，请检查支付参数与应用签名");
        }
    }

    public static void response(BaseResp response) {
        MainActivity host = activity.get();
        String id = callback;
        // In each ignored case the pending id stays set.
        if (host == null || id == null || !"pay".equals(operation) || response.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) return;
        callback = null;
        host.result(id, response.errCode == BaseResp.ErrCode.ERR_OK ? new JSONObject() : null, response.errCode == BaseResp.ErrCode.ERR_OK ? null : "微信支付未完成");
    }

}
