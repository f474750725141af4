/*
 * Fetches the order JSON from a page-supplied URL and passes it to PayService.aliPay. The returned
 * string goes to MainActivity.jsCallbackMethod. A missing body or a network failure reports "4000"
 * instead. MainApplication's executor runs both callbacks on the main thread.
 */
package com.telvolio.webapp.component.pay.alipay;

import android.content.Context;

import com.google.gson.JsonObject;
import com.telvolio.stubs.PayService;
import com.telvolio.webapp.MainApplication;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.modes.EventBusMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 支付宝: 取订单交给支付宝, 结果码交给页面
 */
public class ALPay {

    public void pay2(Context activity, String url) {
        MainApplication.getServerAPI().fetchOrder(url).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit leaves body() null for non-2xx responses, so error statuses also report
                // "4000" without calling aliPay.
                String result = response.body() == null ? "4000" : PayService.aliPay(response.body());
                EventBusMessage.send("callback", MainActivity.jsCallbackMethod, result);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                EventBusMessage.send("callback", MainActivity.jsCallbackMethod, "4000");
            }
        });
    }
}
