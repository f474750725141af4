/*
 * Retrofit endpoints. Each takes a full @Url that replaces the base URL. The version check and the
 * config request parse into UpdateMode, while fetchOrder returns raw JSON that is handed to the
 * payment services.
 */
package com.telvolio.webapp.api;

import com.google.gson.JsonObject;
import com.telvolio.webapp.modes.UpdateMode;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ServerAPI {

    @GET
    Call<UpdateMode> checkVersion(@Url String url);

    @FormUrlEncoded
    @POST
    Call<UpdateMode> requestConfig(@Field("appId") String appId, @Field("appKey") String appKey,
                                   @Field("versionCode") String versionCode, @Url String url,
                                   @Field("jsCode") String jsCode, @Field("cssCode") String cssCode);

    // 取页面给的订单
    @GET
    Call<JsonObject> fetchOrder(@Url String url);
}
