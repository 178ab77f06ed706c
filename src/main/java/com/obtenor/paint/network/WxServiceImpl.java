package com.obtenor.paint.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cg.s_2;

import com.obtenor.paint.core.PanelManager;

import dg.h_2;

import eg.a_2;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import yd.b0_2;
import yd.d0_2;
import yd.l_2;
import yd.w_2;
import yd.z_2;

public class WxServiceImpl {

    public static String token = "";

    public static String BASE_URL = "https://accounts.acme.example:29081";
    private static final String SERVICE_APP = "Note/";
    private static String USER_AGENT = "";
    private volatile static WxService userService;
    private volatile static z_2 client;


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
            USER_AGENT = SERVICE_APP + version + " Android/" + sdkInt + " |" + phoneModel + "| " + PanelManager.getCustomer();
            client = new z_2.a_2()
                    .d(Arrays.asList(l_2.h, l_2.i, l_2.j))
                    .N(true)
                    .a(new w_2() {//添加拦截器处理Url
                        @Override
                        public d0_2 intercept(w_2.a_2 chain) throws IOException {
                            b0_2 build;
                            String xUrl = chain.V().i().q("xurl");
                            if (xUrl == null) {
                                build = chain.V().h()
                                        .a("User-Agent", USER_AGENT)
                                        .a("cookie", "access-token=" + token)
                                        .a("Connection", "close")
                                        .b();
                            } else {
                                build = chain.V().h()
                                        .a("User-Agent", USER_AGENT)
                                        .a("cookie", "access-token=" + token)
                                        .a("Connection", "close")
                                        .i(xUrl).b();
                            }
                            return chain.a(build);
                        }
                    })
                    .c();

            userService = new s_2.b_2()
                    .c(BASE_URL)
                    .b(a_2.f())
                    .a(h_2.d())
                    .g(client)
                    .e().b(WxService.class);
        }
        return userService;
    }

    public synchronized static void resetUserService() {
        userService = null;
        if ("http://intl.acme.example:8125".equals(BASE_URL)) {
            otherUrl = "https://accounts.acme.example:29081";
        } else {
            otherUrl = "http://intl.acme.example:8125";
        }
    }

    public synchronized static WxService getUserService(PanelManager panelManager, String phone) {
        if (userService == null) {
            String phoneModel = android.os.Build.MODEL;
            String sdkInt = Build.VERSION.SDK_INT + "";
            String version = panelManager.getVersionName();
            USER_AGENT = SERVICE_APP + version + " Android/" + sdkInt + " |" + phoneModel + "| " + PanelManager.getCustomer();

            client = new z_2.a_2()
                    .d(Arrays.asList(l_2.h, l_2.i, l_2.j))
                    .N(true)
                    .a(new w_2() {//添加拦截器处理Url
                        @Override
                        public d0_2 intercept(w_2.a_2 chain) throws IOException {
                            b0_2 build;
                            String xUrl = chain.V().i().q("xurl");
                            if (xUrl == null) {
                                build = chain.V().h()
                                        .a("User-Agent", USER_AGENT)
                                        .a("cookie", "access-token=" + token)
                                        .a("Connection", "close")
                                        .b();
                            } else {
                                build = chain.V().h()
                                        .a("User-Agent", USER_AGENT)
                                        .a("cookie", "access-token=" + token)
                                        .a("Connection", "close")
                                        .i(xUrl)
                                        .b();
                            }
                            return chain.a(build);
                        }
                    })
                    .c();


            userService = new s_2.b_2()
                    .c(BASE_URL)
                    .b(a_2.f())
                    .a(h_2.d())
                    .g(client)
                    .e().b(WxService.class);
        }
        return userService;
    }

    private WxServiceImpl() {
    }
}
