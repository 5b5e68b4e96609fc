/*
 * Exposes one JavaScript-callable pay method. It checks the order string, runs the blocking SDK
 * payment on its own thread, and settles the call on the main thread with resultStatus, result and
 * memo, or rejects on bad input or a thrown error.
 */
package com.ralsalin.protocol;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * NuggetAlipay Capacitor 插件
 *
 * 唯一方法：pay(orderStr) → Promise<{ resultStatus, result, memo }>
 */
@CapacitorPlugin(name = "NuggetAlipay")
public class NuggetAlipayPlugin extends Plugin {

    /**
     * 调用支付宝原生 SDK 拉起支付。
     *
     * @param call Capacitor PluginCall，需携带 orderStr 字段
     */
    @PluginMethod
    public void pay(PluginCall call) {
        String orderStr = call.getString("orderStr");
        if (orderStr == null || orderStr.isEmpty()) {
            call.reject("orderStr is required");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("activity unavailable");
            return;
        }

        // payV2 blocks until the payment flow ends, so it runs on a named worker thread and not on
        // the thread that delivered the plugin call.
        new Thread(() -> {
            try {
                PayTask payTask = new PayTask(activity);
                Map<String, String> result = payTask.payV2(orderStr, true);

                JSObject data = new JSObject();
                // A null result still resolves, with all three fields set to empty strings.
                data.put("resultStatus", result == null ? "" : result.get("resultStatus"));
                data.put("result", result == null ? "" : result.get("result"));
                data.put("memo", result == null ? "" : result.get("memo"));

                new Handler(Looper.getMainLooper()).post(() -> call.resolve(data));
            } catch (Throwable t) {
                // Any Throwable becomes a rejection; a null message yields the text "AlipaySDK
                // error: null".
                new Handler(Looper.getMainLooper()).post(() ->
                        call.reject("AlipaySDK error: " + t.getMessage()));
            }
        }, "NuggetAlipayPayTask").start();
    }
}
