/*
 * Declares the RxJava Retrofit calls to the main API: package version lookups, check and sign
 * queries keyed by mac values, a note upload, a download from an arbitrary URL and several fixed
 * GET endpoints. Each path starts with "/", so Retrofit resolves it from the host root of the base
 * URL and drops any base path.
 */
package com.obtenor.paint.network;

import com.obtenor.paint.gson.ApkVersionInfo;
import com.obtenor.paint.gson.CheckInfo;
import com.obtenor.paint.gson.RegisterInfo;
import com.obtenor.paint.gson.SignInfo;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface XService {

    @GET("/v1/cdkey/")
    Observable<RegisterInfo> register(@Query("code") String code, @Query("mac") String mac, @Query("magic") String magic);

    @GET("/v1/apk/{package}")
    Observable<ApkVersionInfo> versionInfo(@Path("package") String packageName);

    /**
     * Uses the same path as the overload above and adds a flag query parameter.
     */
    @GET("/v1/apk/{package}")
    Observable<ApkVersionInfo> versionInfo(@Path("package") String packageName, @Query("flag") String flag);

    @GET("/v1/check/")
    Observable<CheckInfo> checkSigned(@Query("mac") String mac);

    @GET("/v1/gv_check/")
    Observable<CheckInfo> gvCheckSigned(@Query("mac") String key);

    @GET("/v1/sign/")
    Observable<SignInfo> signInfo(@Query("code") String code, @Query("mac") String mac);

    @GET("/v1/check_sign/")
    Observable<SignInfo> checkAndSignInfo(@Query("code") String code, @Query("mac") String mac, @Query("mac2") String mac2);

    @Streaming
    @GET
    Observable<ResponseBody> downloadApk(@Url String fileUrl);

    /**
     * The given RequestBody is sent unchanged as the POST body.
     */
    @POST("/v1/note")
    Observable<ResponseBody> uploadNote(@Body RequestBody file);


    @GET("/v1/office_so")
    Observable<ApkVersionInfo> officeSo();

    @GET("/v1/kt")
    Observable<ApkVersionInfo> hwkt();

    @GET("/v1/huawei")
    Observable<String> huaweiSplash();

    @GET("/v1/touchnotes")
    Observable<ResponseBody> getTouchNotesUrl();

}
