/*
 * Builds and caches one Retrofit UserService whose OkHttp client compares the server's public key
 * against stored hex text when PanelUtils.isChinese is set, and otherwise defers to the platform's
 * certificate and hostname checks. Both getUserService overloads choose the base address, build
 * the client with a header-adding interceptor, and keep the result in the shared static
 * userService. resetUserService clears that cache and records the alternate host in otherUrl.
 * checkServer probes the current service and triggers that reset and rebuild when the probe does
 * not answer as expected. A key mismatch makes the trust manager call updateUserPk, which fetches
 * replacement text for PK through the cached service.
 */
package com.obtenor.paint.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserServiceImpl {

    /**
     * Read by the interceptor on each request, so a new value applies to later calls without
     * rebuilding the client.
     */
    public static String token = "";

    /**
     * Reassigned on every getUserService call, but Retrofit binds the base URL only when the
     * service is built, so a change reaches requests only after resetUserService forces a rebuild.
     */
    public static String BASE_URL = "https://accounts.acme.example:29081";
    private static final String SERVICE_APP = "Note/";
    /**
     * Filled in when the service is built and read by the interceptor on each request.
     */
    private static String USER_AGENT = "";
    /**
     * Null means the next getUserService call must build a new client and service;
     * resetUserService sets it back to null.
     */
    private volatile static UserService userService;
    private volatile static OkHttpClient client;

    /**
     * Hex text compared with the server key in checkServerTrusted; updateUserPk may replace it at
     * runtime with any non-empty body the server returns.
     */
    private static String PK = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100d" +
            "abcd5d9ed50b07feb92d6e7d2650958525a36d6613f1c6cf5633bd8e32a236102810e92113eec27ac5b5d0" +
            "fde8c57c0f1a8a5bc665d15cc2de06f096a0da2c2da14e90a27b6e8bd75975de22258c9399263759a31a6a0" +
            "04379fda31e42ded91970050ce46a6de4cd5ab049f4b47f03b6f7e2cc8730988bcef232cc3a8e92ca447fbf" +
            "2b6beb06776848516b78bba145fc27df22a29bfd61b878b35cacd221ca33cf0fc8a6076ed0bf551f664badc1" +
            "b3991eb66822c14ef9efb803563d9289c517323243f6128536d9141bde29c09acb19691852c949ed8c72ac77" +
            "1254305c09a2b71a441d3dc58cf3cce22b5ca158b77ebd227724769c4633df50d97f2b8ae9d0203010001";


    /**
     * Runs the probe through Utils.runInNewThread. Every outcome other than a body whose text is
     * exactly "welcome" counts as failure: a null body, other text, or an exception. On failure
     * the service is reset and rebuilt at once, so the next caller gets a client aimed at the
     * alternate host.
     */
    public static void checkServer(Activity activity) {

        Utils.runInNewThread(v -> {
            boolean needReset = true;
            try {
                // execute() is Retrofit's synchronous call, which is why the probe runs inside the
                // lambda rather than directly on the caller's thread.
                ResponseBody body = getUserService(activity, "").check().execute().body();
                if (body != null) {
                    String string = body.string();
                    if (string != null && string.equals("welcome")) {
                        needReset = false;
                    }
                }
            } catch (Exception e) {
                XLog.errorCurrent(e);
            }
            if (needReset) {
                resetUserService();
                // Rebuilding right after the reset makes getUserService read the new otherUrl, so
                // BASE_URL switches to the other host.
                getUserService(activity, "");
            }
        });

    }

    /**
     * Builds an SSL socket factory that trusts only the single X.509 certificate read from the
     * named asset, stored under alias "0". Any failure, such as a missing asset or an unreadable
     * certificate, is printed and null is returned.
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

    /**
     * Starts with the same text as PK, so that value stays accepted after updateUserPk replaces
     * PK.
     */
    private static String OLD_PK = "30820122300d06092a864886f70d01010105000382010f003082010a0282" +
            "010100dabcd5d9ed50b07feb92d6e7d2650958525a36d6613f1c6cf5633bd8e32a236102810e92113eec27" +
            "ac5b5d0fde8c57c0f1a8a5bc665d15cc2de06f096a0da2c2da14e90a27b6e8bd75975de22258c9399263759" +
            "a31a6a004379fda31e42ded91970050ce46a6de4cd5ab049f4b47f03b6f7e2cc8730988bcef232cc3a8e92c" +
            "a447fbf2b6beb06776848516b78bba145fc27df22a29bfd61b878b35cacd221ca33cf0fc8a6076ed0bf551f" +
            "664badc1b3991eb66822c14ef9efb803563d9289c517323243f6128536d9141bde29c09acb19691852c949e" +
            "d8c72ac771254305c09a2b71a441d3dc58cf3cce22b5ca158b77ebd227724769c4633df50d97f2b8ae9d0203" +
            "010001";


    /**
     * A further accepted key text; a server key that matches it passes without touching PK or
     * lastPkTime.
     */
    private static String NEW_PK = "30820122300d06092a864886f70d01010105000382010f003082010a02820101009dd7736a7a36f8520fbcf300999dec8120d964eea4533a79f5650bbf46e78813e7166472317caa43fed2c5e55efa4c16f2631f328eaaa0256661182b293df393e30631767d1ad16685d75930d766bf61f97f5d17bff8201149db5e50741ab016de8ec4b08eec9445307b5824e18d3782baff3010ac549170c799fa10998b8aa3155a3a07c8a727a9bc09aac34248e7589b29afbd74c296915fe377b6e7a88b6093652f42f8903e0b82e3512dbd0cbf4f2470c8fb26897f21f547e33b7c35f5a41aac4854eca93b0b287d6c864b41ee8b49d0e64befdbbdab3086c5f62649824b5c0563a09361c4cac18fd24616b653a2d21831fab893b3e5ba45c4a12f128a0b0203010001";

    /**
     * Time of the last refresh started by a key mismatch, in the units Utils.currentTime returns;
     * starts at 0.
     */
    private static long lastPkTime;

    /**
     * Initialising the factory with a null KeyStore selects the system's default trust store. The
     * first X509TrustManager it offers is returned, and IllegalStateException is thrown if there
     * is none.
     */
    private static X509TrustManager getDefaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    /**
     * Builds a client whose TLS checks depend on PanelUtils.isChinese. Any setup failure is
     * rethrown unchecked, so getUserService fails rather than returning a client without this
     * trust manager.
     */
    private static OkHttpClient.Builder getUnSaveBuilder() {
        try {
            final X509TrustManager defaultTrustManager = getDefaultTrustManager();
            // 这里重写了checkClientTrusted和checkServerTrusted两个方法
            // 创建一个证书信任管理器：国内服务器只比对服务器公钥，其余交由系统默认校验证书链。
            final X509TrustManager[] trustManager = new X509TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                            // The flag is read on every handshake, so changing it alters the
                            // behaviour of a client that is already built.
                            if (!PanelUtils.isChinese) {
                                defaultTrustManager.checkServerTrusted(chain, authType);
                                return;
                            }
                            // An empty chain is rejected up front so that chain[0] below cannot go
                            // out of bounds.
                            if (chain.length <= 0) {
                                throw new CertificateException("checkServerTrusted: Expected public key: user got public key length");
                            }

                            PublicKey publickey = chain[0].getPublicKey();

                            // Assumes an RSA key; a key of any other type makes this cast throw
                            // ClassCastException instead of CertificateException.
                            RSAPublicKey rsapublickey = (RSAPublicKey) publickey;
                            // The key's full encoded bytes are read as a positive number and
                            // printed in base 16. This gives lowercase hex with no leading zeros,
                            // so the stored strings must use exactly that form to match.
                            BigInteger mod = new BigInteger(1, rsapublickey.getEncoded());
                            String modstr = mod.toString(16);

                            // The key passes when its text equals PK, OLD_PK or NEW_PK. The
                            // refresh and rejection below run only when all three differ.
                            if (!modstr.equals(PK) && !modstr.equals(OLD_PK)) {
                                if (!modstr.equals(NEW_PK)) {

                                    long dd = Utils.currentTime();
                                    // Allows at most one refresh per 5000 (1000 * 5) time units.
                                    // For example, with lastPkTime at 10000, a mismatch at 13000
                                    // rejects the connection without refreshing, while a mismatch
                                    // at 15001 refreshes and sets lastPkTime to 15001.
                                    if ((dd - lastPkTime) > 1000 * 5) {
                                        updateUserPk();
                                        lastPkTime = dd;
                                    }
                                    // The connection is rejected even when a refresh was started,
                                    // so a new PK can only help a later handshake.
                                    throw new CertificateException("checkServerTrusted: Expected public key: user got public key");
                                }
                            }
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            // An empty array means no issuers are advertised for client
                            // certificates.
                            return new X509Certificate[]{};
                        }
                    }
            };

            // Install the trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Only this one trust manager is installed, and the same instance is passed to OkHttp
            // below alongside the socket factory built from it.
            sslContext.init(null, trustManager, new SecureRandom());
            // Create an SSL socket factory with our trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, trustManager[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    //国内服务器已比对公钥，其余交由系统默认校验主机名
                    if (!PanelUtils.isChinese) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                    return true;
                }
            });
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The alternate host chosen by resetUserService. Once set, it overrides BASE_URL on every
     * later getUserService call, including the choice made from isChinese.
     */
    private static String otherUrl;

    /**
     * Synchronized on the class, so concurrent callers share a single build. If the package info
     * cannot be found it returns null without caching, and the next call tries again.
     */
    public synchronized static UserService getUserService(Context context, String phone) {
        // Runs on every call, even when the service is already cached. The order matters:
        // otherUrl, if set, must win over this choice.
        if (!PanelUtils.isChinese) {
            BASE_URL = "https://intl.acme.example:8125";
        }
        if (otherUrl != null) {
            BASE_URL = otherUrl;
        }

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
            // The layout is SERVICE_APP, the version name, " Android/", the SDK level, the model
            // between bars, and then PanelManager.getCustomer(). For example, version 2.1 on SDK
            // 30 gives "Note/2.1 Android/30 |model| " followed by the customer.
            USER_AGENT = SERVICE_APP + version + " Android/" + sdkInt + " |" + phoneModel + "| " + PanelManager.getCustomer();
            client = getUnSaveBuilder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new Interceptor() {//添加拦截器处理Url
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request build;
                            // A request that carries an xurl query parameter is sent to that
                            // parameter's value, which replaces the whole address Retrofit built.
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
                            // Every request, rewritten or not, passes through ServerHost.redirect
                            // before it goes out.
                            return chain.proceed(ServerHost.redirect(build));
                        }
                    })
                    .build();

            // Retrofit binds BASE_URL here; later changes to the field do not reach this instance.
            userService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build().create(UserService.class);
        }
        return userService;
    }

    /**
     * Toggles between the two hosts. If BASE_URL is the international host, the one set when
     * isChinese is false, otherUrl becomes the initial accounts host; otherwise it becomes the
     * international one. The client field keeps its old value until the next build replaces it.
     */
    public synchronized static void resetUserService() {
        userService = null;
        if ("https://intl.acme.example:8125".equals(BASE_URL)) {
            otherUrl = "https://accounts.acme.example:29081";
        } else {
            otherUrl = "https://intl.acme.example:8125";
        }
    }

    /**
     * Copies userService into a local first so a concurrent reset cannot null it during the call.
     * It does nothing when no service is built yet or when BASE_URL is not https. A non-empty
     * response body replaces PK, while errors and an empty body leave PK unchanged.
     */
    public static void updateUserPk() {
        final UserService service = userService;
        XLog.dbg("updateUserPk: " + service);
        if (service == null || !BASE_URL.startsWith("https://")) {
            return;
        }
        Utils.runInNewThread(v -> {
            // The request goes through the same client, so its handshake runs the same key check.
            service.userPk().subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ResponseBody value) {
                    try {
                        String s = value.string();
                        if (!s.isEmpty()) {
                            // The body text is stored as it arrives, so it must already be in the
                            // lowercase hex form produced in checkServerTrusted.
                            PK = s;
                        }
                    } catch (IOException e) {
                        XLog.error("user pk", e);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XLog.error("user pk", e);
                }

                @Override
                public void onComplete() {

                }
            });
        });
    }

    /**
     * Follows the same flow as the Context overload, but takes the version name from panelManager
     * and has no package lookup, so it never returns null. Whichever overload builds the service
     * first decides its User-Agent.
     */
    public synchronized static UserService getUserService(PanelManager panelManager, String phone) {
        if (!PanelUtils.isChinese) {
            BASE_URL = "https://intl.acme.example:8125";
        }
        if (otherUrl != null) {
            BASE_URL = otherUrl;
        }

        if (userService == null) {
            String phoneModel = android.os.Build.MODEL;
            String sdkInt = Build.VERSION.SDK_INT + "";
            String version = panelManager.getVersionName();
            USER_AGENT = SERVICE_APP + version + " Android/" + sdkInt + " |" + phoneModel + "| " + PanelManager.getCustomer();

            client = getUnSaveBuilder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new Interceptor() {//添加拦截器处理Url
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request build;
                            String xUrl = chain.request().url().queryParameter("xurl");
                            if (xUrl == null) {
                                XLog.dbg("获取token111");
                                build = chain.request().newBuilder()
                                        .addHeader("User-Agent", USER_AGENT)
                                        .addHeader("cookie", "access-token=" + token)
                                        .addHeader("Connection", "close")
                                        .build();
                            } else {
                                XLog.dbg("获取token222");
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


            userService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build().create(UserService.class);
        }
        return userService;
    }

    /**
     * Never instantiated; all state lives in static fields.
     */
    private UserServiceImpl() {
    }
}
