package com.obtenor.paint.network;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The system property britefen.server (e.g. http://127.0.0.1:8080) sends every account, config,
 * WeChat and X request to that server instead of its own host; unset, requests keep their host.
 */
public final class ServerHost {
    public static final String PROPERTY = "britefen.server";

    public static Request redirect(Request request) {
        String to = System.getProperty(PROPERTY);
        if (to == null || to.isEmpty()) {
            return request;
        }
        HttpUrl target = HttpUrl.get(to);
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return request.newBuilder().url(url).build();
    }

    private ServerHost() {
    }
}
