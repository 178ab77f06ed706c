/*
 * Retrofit interface for two GET calls at absolute URLs, which replace the client's base URL. The
 * query keys, not the Java parameter names, are what is sent on the request.
 */
package com.obtenor.paint.network;

import com.obtenor.paint.gson.user.WXTicketResult;
import com.obtenor.paint.gson.user.WXTokenResult;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WxService {

    @GET("https://api.weixin.qq.com/cgi-bin/ticket/getticket")
    Observable<WXTicketResult> getWxTicket(@Query("access_token") String code, @Query("type") int mac);

    @GET("https://api.weixin.qq.com/cgi-bin/token")
    Observable<WXTokenResult> getWxToken(@Query("grant_type") String phone, @Query("appid") String appid, @Query("secret") String secret);
}
