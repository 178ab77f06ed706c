/*
 * Builds and caches one Retrofit XService on an OkHttp client with a 30-second read timeout. Its
 * interceptor sets the User-Agent and lets an xurl query parameter redirect a request. The first
 * getXService call fixes both the User-Agent and the base URL. Later calls return the cached
 * instance, and no method here clears it.
 */
package com.obtenor.paint.network;

import android.os.Build;

import com.obtenor.paint.utils.PanelUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class XServiceImpl {

    /**
     * Switched to the international host on each call when isChinese is false, but only the value
     * present at the first build is used.
     */
    public static String BASE_URL = "https://api.acme.example";
    public static final String SERVICE_APP = "Note/";
    private static String USER_AGENT = "";
    private volatile static XService XService;
    private volatile static OkHttpClient client;

    public synchronized static XService getXService() {
        return getXService(null);
    }

    /**
     * userAgent matters only on the call that builds the service; later calls ignore it. Null
     * builds a default with the fixed version "100", for example "Note/100 Android/30 |model| "
     * plus a fixed suffix on SDK 30.
     */
    public synchronized static XService getXService(String userAgent) {
        if (!PanelUtils.isChinese) {
            BASE_URL = "https://intl.acme.example:8126";
        }
        if (XService == null) {
            if (userAgent == null) {
                String phoneModel = android.os.Build.MODEL;
                String sdkInt = Build.VERSION.SDK_INT + "";
                String version = "100";
                USER_AGENT = SERVICE_APP + version + " Android/" + sdkInt + " |" + phoneModel + "| acme";
            } else {
                USER_AGENT = userAgent;
            }

            // Unlike the other builders, this one sets no connection specs or retry option, so
            // OkHttp's defaults apply, and its interceptor adds no access-token cookie.
            client = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {//添加拦截器处理Url
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request build;
                            String xUrl = chain.request().url().queryParameter("xurl");
                            // Without xurl, the original URL is kept; with it, the parameter's
                            // value replaces the whole address.
                            if (xUrl == null) {
                                build = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("Connection", "close")
                                        .build();
                            } else {
                                build = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("Connection", "close")
                                        .url(xUrl).build();
                            }
                            // The request passes through ServerHost.redirect before it proceeds.
                            return chain.proceed(ServerHost.redirect(build));
                        }
                    })
                    .build();
            XService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build().create(XService.class);
        }
        return XService;
    }


    /**
     * Never instantiated; all state lives in static fields.
     */
    private XServiceImpl() {
    }
}
