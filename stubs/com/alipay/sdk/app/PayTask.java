// Stand-in for the Alipay app-payment SDK's PayTask (no registry serves it). There is no payment
// service here: every order comes back unpaid, as the user cancelling at the cashier.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "unpaid: no payment service");
        result.put("result", "");
        return result;
    }
}
