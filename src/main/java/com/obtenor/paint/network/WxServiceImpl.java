/*
 * Builds and caches one Retrofit WxService on a plain OkHttp client that uses the platform's
 * default TLS checks and a header-adding interceptor. Either getUserService overload performs the
 * build on first use. After that, every call through either overload returns the cached instance
 * until resetUserService clears it. The interceptor attaches this class's own token and
 * User-Agent, and an xurl query parameter redirects a request. Because WxService declares absolute
 * URLs, BASE_URL serves only as the base that Retrofit requires.
 */
package com.obtenor.paint.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtenor.paint.core.PanelManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class WxServiceImpl {

    /**
     * Separate from UserServiceImpl.token; the interceptor in this class reads this field on each
     * request.
     */
    public static String token = "";

    /**
     * Retrofit requires a base URL, but the absolute URLs declared in WxService override it for
     * those calls.
     */
    public static String BASE_URL = "https://accounts.acme.example:29081";
    private static final String SERVICE_APP = "Note/";
    private static String USER_AGENT = "";
    /**
     * Holds a WxService despite its name; null forces the next getUserService call to rebuild.
     */
    private volatile static WxService userService;
    private volatile static OkHttpClient client;


    /**
     * Works like the method of the same name in UserServiceImpl: it trusts only the single
     * certificate from the named asset and returns null on any failure.
     */
    private static SSLSocketFactory getCertificates(Context context, String name) {
        SSLSocketFactory socketFactory = null;

        try {
            InputStream inputStream = context.getAssets().open(name);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            keyStore.setCertificateEntry("0", certificateFactory.generateCertificate(inputStream));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return socketFactory;
        }
    }

    private static String otherUrl;


    /**
     * Returns null without caching when the package lookup fails, so a later call tries again.
     * Otherwise it builds once and caches the result.
     */
    public synchronized static WxService getUserService(Context context, String phone) {
        if (userService == null) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo;
            try {
                packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            String phoneModel = android.os.Build.MODEL;
            String sdkInt = Build.VERSION.SDK_INT + "";
            String version = packInfo.versionName;
            // Uses the same layout as UserServiceImpl's User-Agent and is computed once per cached
            // instance.
            USER_AGENT = SERVICE_APP + version + " Android/" + sdkInt + " |" + phoneModel + "| " + PanelManager.getCustomer();
            // No custom trust manager or hostname verifier is set, so OkHttp's platform defaults
            // apply.
            client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new Interceptor() {//添加拦截器处理Url
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request build;
                            // When xurl is present, the request goes to its value; when absent,
                            // the original URL is kept. Both paths add the same three headers.
                            String xUrl = chain.request().url().queryParameter("xurl");
                            if (xUrl == null) {
                                build = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("cookie", "access-token=" + token)
                                        .addHeader("Connection", "close")
                                        .build();
                            } else {
                                build = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("cookie", "access-token=" + token)
                                        .addHeader("Connection", "close")
                                        .url(xUrl).build();
                            }
                            // The request passes through ServerHost.redirect before it proceeds.
                            return chain.proceed(ServerHost.redirect(build));
                        }
                    })
                    .build();

            userService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build().create(WxService.class);
        }
        return userService;
    }

    /**
     * Clears the cached service so the next call rebuilds the client and User-Agent. otherUrl
     * becomes the accounts address when BASE_URL equals the plain-http international address, and
     * becomes that plain-http address otherwise.
     */
    public synchronized static void resetUserService() {
        userService = null;
        if ("http://intl.acme.example:8125".equals(BASE_URL)) {
            otherUrl = "https://accounts.acme.example:29081";
        } else {
            otherUrl = "http://intl.acme.example:8125";
        }
    }

    /**
     * Performs the same build as the Context overload but takes the version name from
     * panelManager, so it cannot return null.
     */
    public synchronized static WxService getUserService(PanelManager panelManager, String phone) {
        if (userService == null) {
            String phoneModel = android.os.Build.MODEL;
            String sdkInt = Build.VERSION.SDK_INT + "";
            String version = panelManager.getVersionName();
            USER_AGENT = SERVICE_APP + version + " Android/" + sdkInt + " |" + phoneModel + "| " + PanelManager.getCustomer();

            client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new Interceptor() {//添加拦截器处理Url
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request build;
                            String xUrl = chain.request().url().queryParameter("xurl");
                            if (xUrl == null) {
                                build = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("cookie", "access-token=" + token)
                                        .addHeader("Connection", "close")
                                        .build();
                            } else {
                                build = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("cookie", "access-token=" + token)
                                        .addHeader("Connection", "close")
                                        .url(xUrl)
                                        .build();
                            }
                            return chain.proceed(ServerHost.redirect(build));
                        }
                    })
                    .build();


            // BASE_URL is bound here, at build time.
            userService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build().create(WxService.class);
        }
        return userService;
    }

    /**
     * Never instantiated; all state lives in static fields.
     */
    private WxServiceImpl() {
    }
}
