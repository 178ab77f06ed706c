package com.obtenor.paint.network;

import android.os.Build;

import cg.s_2;

import com.obtenor.paint.utils.PanelUtils;

import dg.h_2;

import eg.a_2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import yd.b0_2;
import yd.d0_2;
import yd.w_2;
import yd.z_2;

public class XServiceImpl {

    public static String BASE_URL = "https://api.acme.example";
    public static final String SERVICE_APP = "Note/";
    private static String USER_AGENT = "";
    private volatile static XService XService;
    private volatile static z_2 client;

    public synchronized static XService getXService() {
        return getXService(null);
    }

    public synchronized static XService getXService(String userAgent) {
        if (!PanelUtils.isChinese) {
            BASE_URL = "http://intl.acme.example:8126";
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

            client = new z_2.a_2()
                    .M(30, TimeUnit.SECONDS)
                    .a(new w_2() {//添加拦截器处理Url
                        @Override
                        public d0_2 intercept(w_2.a_2 chain) throws IOException {
                            b0_2 build;
                            String xUrl = chain.V().i().q("xurl");
                            if (xUrl == null) {
                                build = chain.V().h()
                                        .a("User-Agent", USER_AGENT)
                                        .a("Connection", "close")
                                        .b();
                            } else {
                                build = chain.V().h()
                                        .a("User-Agent", USER_AGENT)
                                        .a("Connection", "close")
                                        .i(xUrl).b();
                            }
                            return chain.a(build);
                        }
                    })
                    .c();
            XService = new s_2.b_2()
                    .c(BASE_URL)
                    .b(a_2.f())
                    .a(h_2.d())
                    .g(client)
                    .e().b(XService.class);
        }
        return XService;
    }


    private XServiceImpl() {
    }
}
