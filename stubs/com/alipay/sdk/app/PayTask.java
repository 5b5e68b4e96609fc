/*
 * Stand-in for the payment SDK's PayTask (a billing service, not served by any registry here).
 * No payment service is reachable, so payV2 always answers unpaid: a failed resultStatus, an empty
 * result and a memo that says why. It never answers paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "no payment service is reachable here");
        return result;
    }
}
