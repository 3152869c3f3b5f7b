/*
 * Runs an Alipay payment for one request id and reports through host.result either a JSON object
 * with the SDK's resultStatus or an error message. A static flag lets only one payment run at a
 * time.
 */
package com.dorlavan.buyer;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AlipayBridge {
    private static final AtomicBoolean paying = new AtomicBoolean();

    static void pay(MainActivity host, String id, JSONObject body) {
        String orderString = body.optString("orderString");
        // Blank order strings and those over 65536 characters are rejected before the busy flag is
        // taken, so they never block a payment.
        if (orderString.isBlank() || orderString.length() > 65536) {
            host.result(id, null, "支付宝支付参数无效");
            return;
        }
        if (!paying.compareAndSet(false, true)) {
            host.result(id, null, "请先完成当前支付");
            return;
        }
        try {
            // The flag is claimed before this call and released in finally, so an exception from
            // the SDK cannot leave it set.
            Map<String, String> response = new PayTask(host).payV2(orderString, true);
            String code = response.getOrDefault("resultStatus", "");
            if ("6001".equals(code)) host.result(id, null, "已取消支付宝付款");
            else host.result(id, new JSONObject().put("resultStatus", code), null);
        } catch (Exception error) {
            host.result(id, null, "支付宝支付结果待确认，请查看订单");
        } finally {
            paying.set(false);
        }
    }
}
