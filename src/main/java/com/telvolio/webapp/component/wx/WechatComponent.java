/*
 * Fetches the order JSON from a page-supplied URL and, when a body arrives, hands it to
 * PayService.wxPay with the stored context and appId. The final payment result does not come back
 * here; WXPayEntryActivity delivers it. An empty body or a network failure sends "-1" to
 * MainActivity.jsCallbackMethod, the same code WXPayEntryActivity uses when errCode is missing.
 */
package com.telvolio.webapp.component.wx;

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
 * 微信支付: 取订单交给微信, 结果由 wxapi.WXPayEntryActivity 带回
 */
public class WechatComponent {

    /**
     * Kept for the wxPay call, which happens only after the asynchronous fetch returns.
     */
    private final Context context;
    private final String appId;

    public WechatComponent(Context context, String appId, String wxAppId) {
        this.context = context;
        this.appId = appId;
    }

    public void pay(String url) {
        MainApplication.getServerAPI().fetchOrder(url).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    // Routes an empty body through onFailure so it reports the same "-1" as a
                    // network error; the exception only labels the case.
                    onFailure(call, new IllegalStateException("no order"));
                    return;
                }
                PayService.wxPay(context, appId, response.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                EventBusMessage.send("callback", MainActivity.jsCallbackMethod, "-1");
            }
        });
    }
}
