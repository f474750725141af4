package com.telvolio.stubs;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

/**
 * 替身: 微信支付和支付宝。不扣款, 默认答复未支付, 只有测试自己可以设 paid。
 */
public class PayService {

    public static boolean paid;

    // 像微信 App 一样, 启动应用的 wxapi.WXPayEntryActivity 带回 errCode (0 已支付, -2 未支付)
    public static void wxPay(Context context, String appId, JsonObject order) {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.putExtra("errCode", paid ? 0 : -2).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 支付宝结果码: 9000 已支付, 6001 未支付
    public static String aliPay(JsonObject order) {
        return paid ? "9000" : "6001";
    }
}
