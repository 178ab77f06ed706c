package com.obtenor.paint.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.Toast;

import com.obtenor.paint.gson.NoteNews;
import com.obtenor.paint.gson.user.ApplyInvoiceResult;
import com.obtenor.paint.gson.user.BaseResult;
import com.obtenor.paint.gson.user.BooleanResult;
import com.obtenor.paint.gson.user.CreateRoomParam;
import com.obtenor.paint.gson.user.GetMonthPackageResult;
import com.obtenor.paint.gson.user.GetOrderListParam;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.gson.user.GetOrderResult;
import com.obtenor.paint.gson.user.GetTimePackageResult;
import com.obtenor.paint.gson.user.GooglePayOrder;
import com.obtenor.paint.gson.user.GvPlaceOrderParam;
import com.obtenor.paint.gson.user.HuaweiPayOrder;
import com.obtenor.paint.gson.user.InvoiceParam;
import com.obtenor.paint.gson.user.LoginResult;
import com.obtenor.paint.gson.user.LongResult;
import com.obtenor.paint.gson.user.MonthPackageListResult;
import com.obtenor.paint.gson.user.OrderParam;
import com.obtenor.paint.gson.user.PayProResult;
import com.obtenor.paint.gson.user.RegisterResult;
import com.obtenor.paint.gson.user.ResetPasswordParam;
import com.obtenor.paint.gson.user.RoomMembersParam;
import com.obtenor.paint.gson.user.StringResult;
import com.obtenor.paint.gson.user.SumbitInvoiceParam;
import com.obtenor.paint.gson.user.TimePackageListResult;
import com.obtenor.paint.gson.user.UpdatePasswordParam;
import com.obtenor.paint.gson.user.UpdateRoomTimeParam;
import com.obtenor.paint.gson.user.UpdateUserParam;
import com.obtenor.paint.gson.user.UserInfo;
import com.obtenor.paint.gson.user.UserPackageInfo;
import com.obtenor.paint.gson.user.UserPackageInfoResult;
import com.obtenor.paint.gson.user.UserRequest;
import com.obtenor.paint.gson.user.UserSetEmailParam;
import com.obtenor.paint.gson.user.UserSetMobileParam;
import com.obtenor.paint.gson.user.WXPlaceOrderResult;
import com.obtenor.paint.gson.user.WXTicketResult;
import com.obtenor.paint.gson.user.WXTokenResult;
import com.obtenor.paint.network.UserService;
import com.obtenor.paint.network.UserServiceImpl;
import com.obtenor.paint.network.WxService;
import com.obtenor.paint.network.WxServiceImpl;
import com.obtenor.paint.utils.AES_ECB_Cipher;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.note.VipChecker;

import app.resids.IntegerRes;
import app.resids.StringResIds;

import session.UserState;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;
import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import io.reactivex.ObservableSource;

/**
 * Reached through getInstance, which keeps one instance in the static field instance. Constructing
 * one directly also replaces the static wxApi and maxPasswordLength shared with any other
 * instance.
 */
public class PanelUserManager {

    /**
     * These codes travel as the int extra under USER_ACTION_EVENT_KEY in the broadcasts sent by
     * the send*Event methods, so each must stay distinct for the events to be told apart.
     */
    public static final int USER_EVENT_LOGIN = 1;
    public static final int USER_EVENT_REGISTER = 2;
    public static final int USER_EVENT_CANCEL = 3;
    public static final int USER_EVENT_LOGOUT = 4;
    public static final int USER_EVENT_PAY_DONE = 5;
    public static final int USER_EVENT_DISMISS = 6;
    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Shared by all instances: 20 until a manager is constructed, then the max_password_length
     * integer resource; getMAxPassword_length returns it.
     */
    public static int maxPasswordLength = 20;
    /**
     * Sent as the owner or member IP by createRoom, joinRoom and leaveRoom and returned by getIp;
     * nothing in this class assigns it after the loopback default.
     */
    public String localIp = "127.0.0.1";

    /**
     * Returns the singleton without creating it, so it is null before the first getInstance and
     * again after destory.
     */
    public static PanelUserManager instance() {
        return instance;
    }

    public final static String USER_ACTION_EVENT = "user.action.event";
    public final static String USER_ACTION_EVENT_KEY = "event";

    /**
     * Set to true by autoLogin when the saved Huawei or Honor identity logs in; nothing in this
     * class sets them back to false.
     */
    public static boolean huaweiLogin = false;
    public static boolean honorLogin = false;
    public static boolean checkHw = true;
    public static boolean showHw = true;
    /**
     * Starts at 1; onLoginResult sets it to 0 when the hw_c endpoint answers exactly "0", and no
     * path in this class raises it again.
     */
    public static int hw_c = 1;
    /**
     * Defaults to 0 and, after each successful login, follows the show_hw endpoint when it answers
     * "0" or "1"; any other body leaves it unchanged.
     */
    public static int show_hw;

    public static String errorInfoOf(PanelUserManager panelUserManager) {
        return panelUserManager.errorInfo;
    }

    public static String setErrorInfo(PanelUserManager panelUserManager, String errorInfo) {
        panelUserManager.errorInfo = errorInfo;
        return errorInfo;
    }

    public static UserService userServiceOf(PanelUserManager panelUserManager) {
        return panelUserManager.userService;
    }

    /**
     * Created in the constructor; the account, room, order, invoice and news calls all go through
     * it, and the auto-login and time-check paths reach it after construction.
     */
    public UserService userService = null;
    /**
     * Used only for the WeChat access-token and ticket requests of the QR login.
     */
    public WxService wxService = null;

    /**
     * Creates the singleton on first use. When the session is logged out but a saved identity
     * exists, it arms auto-login: one attempt on a new thread if the network is up, plus a
     * repeating retry timer stored in loginSubscription. Each networked tick spends one unit of
     * retryCount and runs autoLogin again until the session is logged in or the budget falls below
     * zero. The context argument is used only on the first call; later calls return the existing
     * manager.
     */
    public static PanelUserManager getInstance(Context context) {
        if (instance == null) {
            instance = new PanelUserManager(context);
        }
        XLog.dbg("has login saved:" + instance.hasLoginSaved());
        // The loginSubscription check keeps repeated getInstance calls from starting parallel
        // retry timers. It becomes null again after a success, an exhausted budget, a "tooMuch"
        // reply or destory, so a later call can re-arm it.
        if (!instance.isLogin() && instance.hasLoginSaved()) {
            if (loginSubscription == null) {

                ConnectivityManager connectivityManager = (ConnectivityManager) instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // The immediate attempt needs network, but the retry timer below starts either
                // way.
                if (Utils.isNetworkAvailed(connectivityManager)) {
                    // autoLogin blocks on network calls, so it runs off the calling thread; its
                    // exceptions are dropped and the timer retries.
                    Utils.runInNewThread(1000, (arg) -> {
                        try {
                            instance.autoLogin();
                        } catch (Exception exp) {
                        }
                    });
                }
                // retry the automatic login once the delay has passed
                Observable.interval(retryCount < 8 ? 5000 : 50000, TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread()).subscribe(new Observer<Long>() {


                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs inside subscribe(), so loginSubscription is already set
                        // when getInstance returns, which the null check above depends on.
                        loginSubscription = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        try {
                            ConnectivityManager cm = (ConnectivityManager) instance().contextOf(instance()).getSystemService(Context.CONNECTIVITY_SERVICE);
                            // Offline ticks return before the decrement, so time without network
                            // does not use up the retry budget.
                            if (!Utils.isNetworkAvailed(cm)) {
                                return;
                            }
                            // The period was fixed when subscribing: 50000 ms while retryCount is
                            // 8 or more, 5000 ms below that. From the starting value 20, the 21st
                            // networked tick takes it to -1 and disposes the timer, yet that tick
                            // still calls autoLogin below if logged out. A timer re-armed later
                            // starts at -1, so it ticks every 5 s and stops on its first networked
                            // tick.
                            retryCount--;
                            if (retryCount < 0 && loginSubscription != null && !loginSubscription.isDisposed()) {
                                loginSubscription.dispose();
                                loginSubscription = null;
                            }
                            // onLoginResult also disposes the timer on success, so whichever runs
                            // first ends the retries.
                            if (instance().isLogin()) {
                                if (loginSubscription != null && !loginSubscription.isDisposed()) {
                                    loginSubscription.dispose();
                                    loginSubscription = null;
                                }
                            } else {
                                // autoLogin returns at once when already logged in, so a retry
                                // that starts after a login has finished does nothing.
                                Utils.runInNewThread((arg) -> instance().autoLogin());
                            }
                        } catch (Exception exp) {

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }
        }
        return instance;
    }

    /**
     * Exercises the account API against a real account: a synchronous loginSync and, only when its
     * body reports success, a series of read, update, order and invoice calls whose results are
     * logged. An IOException is logged; any other exception propagates to the caller.
     */
    public static void runLoginTest(String name, String password, Object arg) throws Exception {
        try {
            UserRequest request = new UserRequest();
            request.setAccount(name);
            request.setApp("client");
            request.setPassword(password);
            request.setTerminal(Build.DEVICE);
            LoginResult ret = instance().userService.loginSync(request).execute().body();
            boolean done = ret.isSuccess();
            XLog.dbg(" login result # " + done);
            if (done) {
                XLog.dbg(" token:" + instance().getToken());
                UserServiceImpl.token = instance().getToken();
                UserInfo info = instance().getUserInfo();
                XLog.dbg("info: " + gsonToString(info));

                XLog.dbg("package: " + gsonToString(instance().getUserPackageList()));

                XLog.dbg("update: " + instance().updateInfo("test", "test1"));

                XLog.dbg("info: " + gsonToString(instance().getUserInfo()));

                instance().updatePassword(password, "testpwd");
                instance().updatePassword("testpwd", password);

                XLog.dbg("place order: " + gsonToString(instance().placeSponsorOrder("month", 1)));

                // With a null callback, getOrderInfos reports nothing and only logs a failed
                // request.
                instance().getOrderInfos(null, 0, new ArrayList<GetOrderListResult.ResultBean.ListBean>());

                instance().applyInvoice("1921262272724497").subscribe(new ApplyInvoiceObserver());
            }
        } catch (IOException e) {
            XLog.error("user test", e);
        }
    }

    /**
     * runLoginTest blocks on network calls, so it runs on a new thread.
     */
    public static void test(final String name, final String password) {
        Utils.runInNewThread((arg) -> {
            runLoginTest(name, password, arg);
        });
    }

    /**
     * Subscribes the SMS captcha check and registerAsync with the same hard-coded code. The two
     * requests run independently on io threads, so registration does not wait for the check. Only
     * a registration whose result reports success goes on to test, which logs in with the same
     * name and password.
     */
    public static void testRegister(final String name, final String password) {
        XLog.dbg("name=" + name + ", password=" + password);
        instance().checkSmsCaptcha(name, "834851").subscribe(new Observer<BooleanResult>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BooleanResult booleanResult) {
                XLog.dbg("check message: " + gsonToString(booleanResult));
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("check message", e);
            }

            @Override
            public void onComplete() {
                XLog.dbg("check message done");
            }
        });
        instance().registerAsync(name, password, "834851").subscribeOn(Schedulers.io()).subscribe(new Observer<RegisterResult>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(RegisterResult ret) {
                XLog.dbg("register: " + gsonToString(ret));
                if (ret.isSuccess()) {
                    test(name, password);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("register", e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Builds a new Gson per call; every caller in these files passes the text to XLog.
     */
    public static String gsonToString(Object obj) {
        return new Gson().toJson(obj);
    }

    /**
     * Starts the periodic server time check driven by TimeCheckObserver unless the user is pro.
     * The period, 10000 + errorCount * 1000 ms, is fixed at subscription: 10 s for a new manager,
     * and 21 s when TimeCheckResponseObserver restarts it at errorCount 11. The constructor calls
     * this before any login, when isPro is false, so every new manager starts the check.
     */
    public final void scheduleQrRefresh(Context context) {
        if (isPro()) {
            return;
        }
        Observable.interval(10000 + errorCount * 1000, TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread()).subscribe(new TimeCheckObserver(this, context));
    }

    /**
     * The single session object. The login, registration and logout paths change it in place and
     * pass it to listeners, so a held reference sees later changes.
     */
    public UserState user = new UserState();

    /**
     * CopyOnWriteArrayList lets onLoginResult iterate on a network thread while other code adds or
     * removes listeners, without ConcurrentModificationException. A listener added during a
     * notification is not called for that notification.
     */
    public List<UserLoginListener> userLoginListeners = new CopyOnWriteArrayList<>();

    /**
     * In-memory copies of the identities most recently stored; autoLogin and hasLoginSaved read
     * the encrypted preference values instead.
     */
    public String wechatUnionId = "";
    public String huaweiOpenId = "";
    public String honorOpenId = "";

    /**
     * Plain copies kept by storeCredentials; saveAccount writes them back to preferences.
     */
    public String account = "";
    public String password = "";
    /**
     * Needed for preferences, broadcasts, toasts and connectivity checks; set by the constructor
     * and cleared by destory.
     */
    public Context context = null;


    // IWXAPI是第三方app和微信通信的openApi接口
    public static IWXAPI wxApi;

    /**
     * The same app id goes to WXAPIFactory, the token request, PayReq and both signatures, so they
     * must agree.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";

    public static OnWechatLoginQrGot wechatQrListener;
    /**
     * Handle of the time-check interval. TimeCheckObserver stores it on subscribe, and both
     * time-check observers dispose it and set it to null to stop checking.
     */
    public Disposable timerSubscription = null;
    /**
     * Count of failed time checks, raised by TimeCheckResponseObserver and never reset here. It
     * lengthens the period of each restarted check by 1 s per failure.
     */
    public int errorCount = 0;

    /**
     * Static auto-login budget shared by all instances. It is decremented once per networked retry
     * tick and not reset by a successful login, and it also picks the tick period when getInstance
     * arms the timer.
     */
    public static int retryCount = 20;
    /**
     * Last QR link from the WeChat SDK. clearWechatQr keeps it, and the offline path passes it to
     * the listener with null bytes.
     */
    public String qrUrl = "";
    /**
     * Last QR image. A non-null value lets getWechatLoginQr answer from cache, and the refresh
     * timer sets it to null to force a new fetch.
     */
    public byte[] qrBytes = null;

    public static Disposable getLoginSubscription() {
        return loginSubscription;
    }

    public static Disposable setLoginSubscription(Disposable loginSubscription) {
        PanelUserManager.loginSubscription = loginSubscription;
        return loginSubscription;
    }

    /**
     * Auto-login retry timer shared across instances; non-null means armed. It is disposed and set
     * to null on a successful login, on an exhausted budget, on a "tooMuch" login reply and by
     * destory.
     */
    public static Disposable loginSubscription;



    /**
     * Set by getInstance and cleared by destory, after which getInstance builds a new manager.
     */
    public static PanelUserManager instance = null;
    /**
     * Receiver of QR login events. Each getWechatLoginQr call replaces it, and the refresh timer
     * reuses whichever listener is set when it fires.
     */
    public OAuthListener authListener = null;
    /**
     * Passed to the SDK in onWechatTicket. It caches the QR before forwarding, so later
     * getWechatLoginQr calls can answer from cache. It reads authListener at callback time, so
     * events reach the latest listener even for an auth started earlier, and a null authListener
     * drops them.
     */
    public OAuthListener wechatAuthListener = new OAuthListener() {

        @Override
        public void onAuthFinish(OAuthErrCode errCode, String authCode) {
            if (authListener != null) {
                authListener.onAuthFinish(errCode, authCode);
            }
        }

        @Override
        public void onAuthGotQrcode(String qrUrl, byte[] qrData) {
            PanelUserManager.this.qrUrl = qrUrl;
            PanelUserManager.this.qrBytes = qrData;
            if (authListener != null) {
                authListener.onAuthGotQrcode(qrUrl, qrData);
            }
        }

        @Override
        public void onQrcodeScanned() {
            if (authListener != null) {
                authListener.onQrcodeScanned();
            }
        }
    };

    /**
     * Called by onLoginResult and onRegisterResult on whichever thread delivered the result, which
     * is an io thread for login. onLogout fires for every failed result, even when no session
     * existed.
     */
    public static interface UserLoginListener {
        void onLogin(UserState session);

        void onLogout(UserState session);
    }

    public static interface GetNewsCallBack {
        void onNews(NoteNews news);
    }

    /**
     * hasHuawei carries whether the order-list request came back with a success code; the list is
     * the one the caller passed to getOrderInfos.
     */
    public static interface OrderInfoCallback {
        void onOrderInfos(List<GetOrderListResult.ResultBean.ListBean> orderInfos, boolean hasHuawei);
    }

    /**
     * Joins PanelManager's customer value and the device model with a hyphen. This is sent as the
     * device with WeChat, Huawei and Honor logins and with room membership.
     */
    public String getDevice() {
        return PanelManager.getCustomer() + "-" + Build.MODEL;
    }

    public static class Sha1Util {
        public static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        /**
         * Null input returns null. Otherwise it returns the SHA1 digest of the string's
         * default-charset bytes as 40 lowercase hex characters, and any digest failure is rethrown
         * unchecked.
         */
        public static String sha1Hex(String str) {
            if (str == null) {
                return null;
            } else {
                try {
                    MessageDigest ex = MessageDigest.getInstance("SHA1");
                    ex.update(str.getBytes());
                    return toHex(ex.digest());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Writes two lowercase hex digits per byte, high nibble first. The mask after the shift
         * removes sign extension: for byte 0xAB (-85), -85 >> 4 is -6 and -6 & 15 is 10, giving
         * 'a', then -85 & 15 is 11, giving 'b'.
         */
        public static String toHex(byte[] bytes) {
            int length = bytes.length;
            StringBuilder hex = new StringBuilder(length * 2);
            for (int i = 0; i < length; ++i) {
                hex.append(HEX_DIGITS[bytes[i] >> 4 & 15]);
                hex.append(HEX_DIGITS[bytes[i] & 15]);
            }
            return hex.toString();
        }
    }

    public static class Md5Util {

        /**
         * Throws IllegalArgumentException for null or empty input. Otherwise it returns the MD5
         * digest as 32 lowercase hex characters, or an empty string after printing the stack trace
         * if MD5 is unavailable.
         */
        public static String md5Hex(String str) {
            if (str != null && str.length() != 0) {
                StringBuffer hexValue = new StringBuffer();

                try {
                    MessageDigest ex = MessageDigest.getInstance("MD5");
                    ex.update(str.getBytes());
                    byte[] bytes = ex.digest();

                    for (int i = 0; i < bytes.length; ++i) {
                        // & 255 turns the signed byte into 0..255, and values below 16 get a
                        // leading zero so each byte takes two characters: 10 gives "0a", and -16
                        // becomes 240, giving "f0".
                        int val = bytes[i] & 255;
                        if (val < 16) {
                            hexValue.append("0" + Integer.toHexString(bytes[i] & 255));
                        } else {
                            hexValue.append(Integer.toHexString(val));
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                return hexValue.toString();
            } else {
                throw new IllegalArgumentException("String to encript cannot be null or zero length");
            }
        }
    }

    /**
     * Signs a filled PayReq. The fields are joined as name=value pairs in ascending name order
     * with the key last, hashed with MD5 and uppercased. Changing the order, names or separators
     * changes the digest, and every field read here must be set before the call, as sendWechatPay
     * does.
     */
    public static String buildWechatPaySign(PayReq payReq) {
        StringBuilder signBuff = new StringBuilder();
        signBuff.append("appid=" + payReq.appId)
                .append("&noncestr=" + payReq.nonceStr)
                .append("&package=" + payReq.packageValue)
                .append("&partnerid=" + payReq.partnerId)
                .append("&prepayid=" + payReq.prepayId)
                .append("&timestamp=" + payReq.timeStamp)
                .append("&key=" + "YOUR_WX_PAY_KEY");
        return Md5Util.md5Hex(signBuff.toString()).toUpperCase();
    }

    /**
     * Signs the QR auth request with four name=value pairs in ascending name order and no key,
     * hashed to lowercase SHA1 hex. onWechatTicket passes the same nonce and timestamp that it
     * then sends to the SDK.
     */
    public static String buildWechatAuthSign(String appId, String nonce, String timestamp, String ticket) {
        StringBuilder signBuff = new StringBuilder();
        signBuff.append("appid=" + appId)
                .append("&noncestr=" + nonce)
                .append("&sdk_ticket=" + ticket)
                .append("&timestamp=" + timestamp);
        return Sha1Util.sha1Hex(signBuff.toString());
    }

    /**
     * Returns false without sending when WeChat is not installed. That check goes through the
     * existing static wxApi, so a manager must already be constructed. Otherwise it rebuilds wxApi
     * from the application context and sends a PayReq whose nonce is "nonceStr" plus a random int
     * (possibly negative) and whose timestamp is in seconds. true means the request was handed to
     * the SDK, not that payment succeeded.
     */
    public static boolean sendWechatPay(String partnerId, String PrepareId) {
        if (!wxApi.isWXAppInstalled()) {
            return false;
        }
        wxApi = WXAPIFactory.createWXAPI(instance().context.getApplicationContext(), WX_APP_ID, true);
        PayReq req = new PayReq();
        req.appId = WX_APP_ID;
        req.partnerId = partnerId;
        req.prepayId = PrepareId;
        req.nonceStr = "nonceStr" + new Random().nextInt();
        req.timeStamp = "" + System.currentTimeMillis() / 1000;
        req.packageValue = "Sign=WXPay";
        // The signature is computed last because it reads every other field.
        req.sign = buildWechatPaySign(req);
        wxApi.sendReq(req);
        return true;
    }

    /**
     * context is stored first because the resources, preferences and services below need it.
     * Construction overwrites the static wxApi and maxPasswordLength for all instances and ends by
     * starting the time check.
     */
    public PanelUserManager(Context context) {
        this.context = context;
        wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APP_ID, true);
        maxPasswordLength = this.context.getResources().getInteger(IntegerRes.max_password_length);

        userService = UserServiceImpl.getUserService(context, "");
        wxService = WxServiceImpl.getUserService(context, "");
        UserServiceImpl.updateUserPk();

        scheduleQrRefresh(context);
    }

    public static Context contextOf(PanelUserManager panelUserManager) {
        return panelUserManager.context;
    }

    /**
     * Updates the in-memory id and writes it encrypted under the key that autoLogin and
     * hasLoginSaved read. commit() writes synchronously on the calling thread.
     */
    public final void storeWechatUnionId(String unionId) {
        wechatUnionId = unionId;
        SharedPreferences.Editor editor = context.getSharedPreferences("panel", Context.MODE_PRIVATE).edit();
        editor.putString("wechat_unionid", AES_ECB_Cipher.INSTANCE.encrypt(context, wechatUnionId));
        editor.commit();
    }

    /**
     * Same pattern for the Huawei open id, which autoLogin tries first.
     */
    public final void storeHuaweiOpenId(String openId) {
        huaweiOpenId = openId;
        SharedPreferences.Editor editor = context.getSharedPreferences("panel", Context.MODE_PRIVATE).edit();
        editor.putString("hw_openid", AES_ECB_Cipher.INSTANCE.encrypt(context, huaweiOpenId));
        editor.commit();
    }

    /**
     * Same pattern for the Honor open id, which autoLogin tries second.
     */
    public final void storeHonorOpenId(String openId) {
        honorOpenId = openId;
        SharedPreferences.Editor editor = context.getSharedPreferences("panel", Context.MODE_PRIVATE).edit();
        editor.putString("honor_openid", AES_ECB_Cipher.INSTANCE.encrypt(context, honorOpenId));
        editor.commit();
    }

    /**
     * Saves the account and password, each encrypted. autoLogin uses them as its last fallback and
     * clearAutoLogin removes both. login calls this only after a reply leaves the session logged
     * in.
     */
    public final void storeCredentials(String account, String password) {
        this.account = account;
        this.password = password;
        SharedPreferences.Editor editor = context.getSharedPreferences("panel", Context.MODE_PRIVATE).edit();
        editor.putString("account", AES_ECB_Cipher.INSTANCE.encrypt(context, this.account));
        editor.putString("password", AES_ECB_Cipher.INSTANCE.encrypt(context, this.password));
        editor.commit();
    }

    public static void storeCredentials(PanelUserManager panelUserManager, String account, String password) {
        panelUserManager.storeCredentials(account, password);
    }

    /**
     * A Toast must be shown on the UI thread, so getWechatLoginQr posts this through
     * Utils.runInUIThread; the argument is ignored.
     */
    private void showNetworkUnavailable(Object obj) throws Exception {
        Toast.makeText(context, StringResIds.network_unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as getWechatLoginQr; the refresh timer calls it with the current listener after
     * clearing the cache.
     */
    public void preloadWechatLoginQr(OAuthListener listener) {
        getWechatLoginQr(listener);
    }

    /**
     * Delivers a WeChat login QR to the listener, which becomes the new authListener. Without
     * network it reports the cached link with no image, and with a cached image it reports that.
     * Otherwise it cancels any pending refresh and asks the server through newWx which token route
     * to use. Results and errors arrive later through authListener.
     */
    public void getWechatLoginQr(OAuthListener listener) {
        authListener = listener;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean conn = Utils.isNetworkAvailed(connectivityManager);
        // Offline with a listener, it shows a toast, reports the cached link with null bytes and
        // retries after qrRefreshSeconds (7205 s, or 295 once a token set it). With a null
        // listener nothing happens.
        if (!conn) {
            if (listener != null) {
                Utils.runInUIThread((arg) -> showNetworkUnavailable(arg));
            }
            if (listener != null) {
                listener.onAuthGotQrcode(qrUrl, null);
                scheduleQrRefreshAfter(qrRefreshSeconds);
            }
            return;
        }
        // reuse the cached QR code while it is still valid
        if (qrBytes != null && listener != null) {
            listener.onAuthGotQrcode(qrUrl, qrBytes);
            // Each cache hit re-arms the refresh timer and replaces any pending one, so a cached
            // image is refetched qrRefreshSeconds after the last request for it.
            scheduleQrRefreshAfter(qrRefreshSeconds);
            return;
        }
        // The pending refresh is cancelled before a fetch so it cannot start a second one;
        // handleWxToken or a later cache hit schedules the next.
        if (qrSubscription != null && !qrSubscription.isDisposed()) {
            qrSubscription.dispose();
        }
        qrSubscription = null;
        userService.newWx().subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {


            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ResponseBody res) {
                try {
                    String text = res.string();
                    XLog.dbg("result: " + text);
                    // Any body containing "ok" selects the server-supplied token route, which
                    // allows one retry; any other body requests a token directly through
                    // wxService.
                    if (text.contains("ok")) {
                        requestWechatQr(true);
                    } else {
                        requestWechatToken();
                    }
                } catch (IOException e) {
                    XLog.error("new wx", e);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get wechat login qr:" + e.getMessage());
                if (getAuthListener(PanelUserManager.this) != null) {
                    getAuthListener(PanelUserManager.this).onAuthFinish(OAuthErrCode.WechatAuth_Err_NetworkErr, "获取微信二维码失败");
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Seconds until a cached QR is dropped and refetched: 7200 + 5 = 7205 at first, and 295 once
     * handleWxToken sees a positive expires_in, staying 295 from then on.
     */
    public int qrRefreshSeconds = 7200 + 5;
    /**
     * Holds at most one pending QR refresh: scheduleQrRefreshAfter replaces it, and
     * getWechatLoginQr and destory dispose it.
     */
    public Disposable qrSubscription = null;

    /**
     * Turns the token reply into the ticket request. A null token returns null, which RxJava's
     * flatMap turns into a NullPointerException that reaches requestWechatToken's onError and is
     * reported as a network error. Any positive expires_in, whatever its value, sets the refresh
     * delay to 295 s and schedules a refresh.
     */
    private ObservableSource<WXTicketResult> handleWxToken(WXTokenResult ret) throws Exception {
        if (ret.getAccess_token() == null) {
            return null;
        }
        if (ret.getExpires_in() > 0) {
            qrRefreshSeconds = 295;
            scheduleQrRefreshAfter(qrRefreshSeconds);
        }
        return wxService.getWxTicket(ret.getAccess_token(), 2);
    }

    /**
     * The whole body is taken as the token text. OkHttp's ResponseBody.string() reads and closes
     * the body, so it can be called only once.
     */
    private ObservableSource<WXTicketResult> getWxTicketFromBody(ResponseBody res) throws Exception {
        String accessToken = res.string();
        return wxService.getWxTicket(accessToken, 2);
    }

    /**
     * Fetches a token with the app credentials on an io thread, turns it into a ticket through
     * handleWxToken, then starts the SDK auth in onWechatTicket. A failure at any step reaches
     * onError once and is reported to the listener.
     */
    public final void requestWechatToken() {
        wxService.getWxToken("client_credential", WX_APP_ID, WX_APP_SECRET).subscribeOn(Schedulers.io()).flatMap((ret) -> {
            return handleWxToken(ret);
        }).subscribe(new Observer<WXTicketResult>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(WXTicketResult res) {
                onWechatTicket(res);
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get wechat login qr:" + e.getMessage());
                if (getAuthListener(PanelUserManager.this) != null) {
                    getAuthListener(PanelUserManager.this).onAuthFinish(OAuthErrCode.WechatAuth_Err_NetworkErr, "获取微信二维码失败");
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Arms a one-shot refresh after the given seconds; Observable.timer runs on RxJava's
     * computation scheduler by default. onSubscribe disposes the previous timer first, so repeated
     * calls leave only the latest. When it fires, the cache is cleared so preloadWechatLoginQr
     * cannot answer from it and fetches a new QR for the listener set at that time.
     */
    public final void scheduleQrRefreshAfter(int seconds) {
        Observable.timer(seconds, TimeUnit.SECONDS).subscribe(new Observer<Long>() {


            @Override
            public void onSubscribe(Disposable d) {
                if (qrSubscription != null && !qrSubscription.isDisposed()) {
                    qrSubscription.dispose();
                }
                qrSubscription = d;
            }

            @Override
            public void onNext(Long aLong) {
                qrBytes = null;
                qrUrl = null;
                preloadWechatLoginQr(authListener);
            }

            @Override
            public void onError(Throwable e) {
                qrBytes = null;
                qrUrl = null;
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Gets a token from the server through wxAc and exchanges it for a ticket through
     * getWxTicketFromBody; a good ticket goes to onWechatTicket.
     */
    public final void requestWechatQr(boolean checkToken) {
        userService.wxAc().subscribeOn(Schedulers.io()).flatMap((res) -> getWxTicketFromBody(res)).subscribe(new Observer<WXTicketResult>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(WXTicketResult res) {
                XLog.dbg("Wx: " + res.getErrcode());
                if (res.getErrcode() == 40001) {
                    // token expired: clear it on the server and retry once
                    if (checkToken) {
                        // wxClear blocks on its own thread, so the retry starts only after the
                        // server has cleared its token. Passing false lets a second 40001 end the
                        // sequence with no further request or callback.
                        Utils.runInNewThread((arg) -> {
                            userServiceOf(PanelUserManager.this).wxClear().execute();
                            requestWechatQr(false);
                        });

                    }
                } else {
                    onWechatTicket(res);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("get wechat login qr:" + e.getMessage());
                if (getAuthListener(PanelUserManager.this) != null) {
                    getAuthListener(PanelUserManager.this).onAuthFinish(OAuthErrCode.WechatAuth_Err_NetworkErr, "获取微信二维码失败");
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * A missing ticket is reported to authListener as a network error. Otherwise a fresh nonce and
     * a timestamp in seconds are signed together with the ticket, and the same values go to
     * DiffDevOAuth, whose QR and scan events arrive through wechatAuthListener.
     */
    public final void onWechatTicket(WXTicketResult res) {
        String ticket = res.getTicket();
        if (ticket == null) {
            authListener.onAuthFinish(OAuthErrCode.WechatAuth_Err_NetworkErr, "获取微信失败");
            return;
        }

        IDiffDevOAuth iDiffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();

        String timestamp = "" + System.currentTimeMillis() / 1000;
        String nonce = "nonceStr" + new Random().nextInt();
        String sign = buildWechatAuthSign(WX_APP_ID, nonce, timestamp, ticket);
        iDiffDevOAuth.auth(WX_APP_ID, "snsapi_userinfo", nonce, timestamp, sign, wechatAuthListener);
    }

    public static OAuthListener getAuthListener(PanelUserManager panelUserManager) {
        return panelUserManager.authListener;
    }

    /**
     * Only the image is cleared, so the next getWechatLoginQr fetches a new QR while the offline
     * path can still report the old link.
     */
    public void clearWechatQr() {
        qrBytes = null;
    }

    public static void requestWechatQr(PanelUserManager panelUserManager, boolean checkToken) {
        panelUserManager.requestWechatQr(checkToken);
    }

    public static void onWechatTicket(PanelUserManager panelUserManager, WXTicketResult ret) {
        panelUserManager.onWechatTicket(ret);
    }

    public static void setOnWechatLoginQrGot(OnWechatLoginQrGot listener) {
        wechatQrListener = listener;
    }

    public static int getMAxPassword_length() {
        return maxPasswordLength;
    }

    public static void requestWechatToken(PanelUserManager panelUserManager) {
        panelUserManager.requestWechatToken();
    }

    public String getIp() {
        return localIp;
    }

    public static Disposable getTimerSubscription(PanelUserManager panelUserManager) {
        return panelUserManager.timerSubscription;
    }

    public static Disposable setTimerSubscription(PanelUserManager timeCheckObserver, Disposable disposable) {
        timeCheckObserver.timerSubscription = disposable;
        return disposable;
    }

    public static int getErrorCount(PanelUserManager panelUserManager) {
        return panelUserManager.errorCount;
    }

    /**
     * Post-increment: returns the count before the increase. TimeCheckResponseObserver re-reads it
     * through getErrorCount.
     */
    public static int incrementErrorCount(PanelUserManager panelUserManager) {
        return panelUserManager.errorCount++;
    }

    /**
     * Post-decrement: returns the budget before the decrease.
     */
    public static int decrementRetryCount() {
        return retryCount--;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static String setQrUrl(PanelUserManager panelUserManager, String qrUrl) {
        panelUserManager.qrUrl = qrUrl;
        return qrUrl;
    }

    public static byte[] setQrBytes(PanelUserManager panelUserManager, byte[] qrBytes) {
        panelUserManager.qrBytes = qrBytes;
        return qrBytes;
    }


    public static Disposable setQrSubscription(PanelUserManager panelUserManager, Disposable qrSubscription) {
        panelUserManager.qrSubscription = qrSubscription;
        return qrSubscription;
    }

    public static void scheduleRefreshOf(PanelUserManager panelUserManager, Context context) {
        panelUserManager.scheduleQrRefresh(context);
    }

    public static UserState getUserSession(PanelUserManager panelUserManager) {
        return panelUserManager.user;
    }

    public static void onLoginResult(PanelUserManager panelUserManager, LoginResult result, String methed) {
        panelUserManager.onLoginResult(result, methed);
    }

    public static interface OnWechatLoginQrGot {
        void onAuthFinish(OAuthErrCode errCode, String authCode);

        void onQrGot(byte[] qrData);

        void onQrcodeScanned();
    }

    /**
     * Returns the session's notePassword when logged in, "" otherwise. The value is whatever the
     * last login reply held, possibly null.
     */
    public String getHuawei() {
        if (isLogin() && user != null) {
            return user.notePassword;
        }
        return "";
    }

    /**
     * Returns the first non-null of username, mobile and email, or "" when logged out or when all
     * are null. Only null is skipped, so an empty username still wins over a mobile number.
     */
    public String getUserName() {
        if (isLogin() && user != null) {
            if (user.username != null) {
                return user.username;
            } else if (user.mobile != null) {
                return user.mobile;
            } else if (user.email != null) {
                return user.email;
            }
        }
        return "";
    }

    public String getEmail() {
        if (isLogin() && user != null) {
            return user.email;
        }
        return "";
    }

    public String getMobile() {
        if (isLogin() && user != null) {
            return user.mobile;
        }
        return "";
    }

    /**
     * -1 marks a logged-out session. Only onLoginResult fills userId, so after registration it
     * keeps its previous value.
     */
    public int getId() {
        if (isLogin() && user != null) {
            return user.userId;
        }
        return -1;
    }

    /**
     * Returns honorId from the last login reply, "" when logged out.
     */
    public String getHonorUnionId() {
        if (isLogin() && user != null) {
            return user.honorId;
        }
        return "";
    }

    public UserState getUser() {
        return user;
    }

    /**
     * Rewrites the saved account and password from the in-memory copies.
     */
    public void saveAccount() {
        storeCredentials(account, password);
    }

    /**
     * One-shot flag read by closeRoomAndLogout: false keeps the server session across one destory,
     * after which it is reset to true.
     */
    public boolean logoutOnDestroy = true;


    public void setLogout(boolean b) {
        logoutOnDestroy = b;
    }

    /**
     * Message from the last login or registration. It holds the reply's message, the raw response
     * text, a fixed message, a "tooMuch" or "checkServerTrusted" marker, or an empty string after
     * a successful password login.
     */
    public String errorInfo = "";

    /**
     * Tears the manager down. It disposes the QR refresh and auto-login timers and drops the
     * context, the singleton and both auth listeners. It then closes the room and logs out on a
     * new thread and detaches wxApi. context is already null when that thread's logout runs, so
     * logout skips clearAutoLogin and saved identities survive for the next getInstance.
     */
    public void destory() throws IOException {
        if (qrSubscription != null && !qrSubscription.isDisposed()) {
            qrSubscription.dispose();
        }
        qrSubscription = null;
        if (loginSubscription != null && !loginSubscription.isDisposed()) {
            loginSubscription.dispose();
        }
        loginSubscription = null;
        context = null;
        instance = null;
        authListener = null;
        wechatAuthListener = null;
        Utils.runInNewThread((arg) -> {
            closeRoomAndLogout(arg);
        });
        if (wxApi != null) {
            wxApi.detach();
            wxApi = null;
        }
    }

    /**
     * closeRoom comes first because it does nothing once logged out, and logout clears the
     * logged-in flag.
     */
    private void closeRoomAndLogout(Object arg) throws Exception {
        closeRoom(roomName);
        if (logoutOnDestroy) {
            logout();
        }
        logoutOnDestroy = true;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void addOnUserLoginListener(UserLoginListener listener) {
        userLoginListeners.add(listener);
    }

    public void removeOnUserLoginListener(UserLoginListener listener) {
        userLoginListeners.remove(listener);
    }

    /**
     * Removes all five saved login keys, so hasLoginSaved turns false and autoLogin finds nothing.
     * The session and the in-memory copies are untouched.
     */
    public void clearAutoLogin() {
        SharedPreferences.Editor editor = context.getSharedPreferences("panel", Context.MODE_PRIVATE).edit();
        editor.remove("account");
        editor.remove("password");
        editor.remove("wechat_unionid");
        editor.remove("hw_openid");
        editor.remove("honor_openid");
        editor.commit();
    }

    /**
     * False when context is null, as after destory. Otherwise true when any of the four identity
     * keys holds non-empty stored text; the password key is not checked.
     */
    public boolean hasLoginSaved() {
        if (context == null) {
            return false;
        }
        SharedPreferences spf = context.getSharedPreferences("panel", Context.MODE_PRIVATE);
        String uid = spf.getString("wechat_unionid", "");
        String hw_openid = spf.getString("hw_openid", "");
        String honor_openid = spf.getString("honor_openid", "");

        String account = spf.getString("account", "");
        return !"".equals(uid)
                || !"".equals(account)
                || !"".equals(hw_openid)  || !"".equals(honor_openid);
    }

    /**
     * Tries saved identities in a fixed order: Huawei, then Honor, then WeChat union id, then
     * account and password, stopping at the first that logs in. It returns true at once if already
     * logged in. The first three block and return their real outcome, while the password step is
     * asynchronous and returns false.
     */
    public boolean autoLogin() throws Exception {
        if (isLogin()) {
            return true;
        }
        SharedPreferences spf = context.getSharedPreferences("panel", Context.MODE_PRIVATE);
        String uid = spf.getString("wechat_unionid", "");
        String honor_openid = spf.getString("honor_openid", "");
        String hw_openid = spf.getString("hw_openid", "");
        Boolean result = false;
        try {
            // Honor is tried only when Huawei is absent or failed. Success through either sets its
            // static flag and returns before WeChat is tried.
            if (!hw_openid.isEmpty()) {
                hw_openid = AES_ECB_Cipher.INSTANCE.decrypt(context, hw_openid);
                result = hwLogin(hw_openid, "");
                if (result) {
                    huaweiLogin = true;
                }
            }
            if (!result && !honor_openid.isEmpty()) {
                honor_openid = AES_ECB_Cipher.INSTANCE.decrypt(context, honor_openid);
                result = HonorLogin(honor_openid, "");
                if (result) {
                    honorLogin = true;
                }
            }
            if (result) {
                return result;
            }

            if (!uid.isEmpty()) {
                uid = AES_ECB_Cipher.INSTANCE.decrypt(context, uid);
                result = wechatLoginAuto(uid);
            }
            if (result) {
                return result;
            }
            String account = spf.getString("account", "");
            if (!account.isEmpty()) {
                account = AES_ECB_Cipher.INSTANCE.decrypt(context, account);

                String password = spf.getString("password", "");
                password = AES_ECB_Cipher.INSTANCE.decrypt(context, password);
                // The password route needs both a non-empty account and a non-empty decrypted
                // password; otherwise it falls through to return false.
                if (!password.isEmpty()) {
                    // the login result arrives asynchronously
                    login(account, password, (success) -> noopLoginCallback(success));

                    // Returns false here even if the login later succeeds; its outcome reaches the
                    // session through onLoginResult and storeCredentials.
                    return false;
                }
            }
        } catch (Exception e) {
        }
        // Any exception, from decryption or a blocking call, ends the chain silently with the
        // result held so far.
        return result;
    }

    /**
     * Ignores the outcome, because autoLogin relies on the session updates that login makes
     * through onLoginResult.
     */
    public static void noopLoginCallback(Boolean success) throws Exception {
    }

    /**
     * Blocking WeChat login by a stored union id. Only a successful reply goes through
     * onLoginResult, so a rejected id leaves the session untouched and fires no onLogout. Returns
     * isLogin(), or false on any exception.
     */
    public boolean wechatLoginAuto(String unionId) {
        try {
            PanelUserManager panelUserManager = this;
            LoginResult result = userService.wechatLogin(unionId, panelUserManager.getDevice()).execute().body();
            if (result != null && result.isSuccess()) {
                LoginResult finalResult = result;
                onLoginResult(finalResult, "wechat");
            }
        } catch (Exception exp) {
            XLog.error("wechat login", exp);
            return false;
        }
        return isLogin();
    }

    /**
     * Sends a password login on an io thread and always returns false at once. The outcome arrives
     * through consumer, which may be null, and through errorInfo. The reply text is first read as
     * a LoginResult and, if that fails, as a BooleanResult rejection.
     */
    public boolean login(String name, String password, Consumer<Boolean> consumer) {

        UserRequest request = new UserRequest();
        request.setAccount(name);
        request.setApp("client");
        request.setPassword(password);
        request.setTerminal(Build.DEVICE);
        userService.login(request).subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ResponseBody ret) {
                try {
                    Boolean callSt = false;
                    String text = ret.string();
                    LoginResult result = (LoginResult) Utils.stringToGsonOrNull(text, LoginResult.class);
                    boolean done = false;
                    if (result != null) {

                        XLog.dbg("登录结果" + result.getId());
                        // onLoginResult sets errorInfo from the reply's message, but the
                        // setErrorInfo call below resets it to empty whenever the reply parsed.
                        onLoginResult(result, "mobile");
                        if (isLogin()) {
                            done = true;
                            XLog.dbg("当前用户账号" + name);
                            // Credentials are saved only once the session is logged in, so
                            // autoLogin's password fallback repeats a login that worked.
                            storeCredentials(name, password);
                        }

                        setErrorInfo(PanelUserManager.this, "");
                    }
                    // Without a session, the raw reply becomes errorInfo. If the text contains
                    // either of two fixed error phrases, saved login data is cleared too.
                    if (!done) {
                        if (text != null && text.contains("账号不存在") || text.contains("密码有误")) {
                            clearAutoLogin();
                        }
                        setErrorInfo(PanelUserManager.this, text);
                    }
                    // Handles a reply that is not a LoginResult but a false BooleanResult. Any
                    // message other than "tooMuch" becomes a fixed error message, clears saved
                    // login and reports false; "tooMuch" keeps the marker and stops the auto-login
                    // retry timer.
                    if (result == null) {
                        BooleanResult result2 = (BooleanResult) Utils.stringToGsonOrNull(text, BooleanResult.class);
                        if (result2 != null && !result2.isResult()) {
                            String error = result2.getMsg();
                            setErrorInfo(PanelUserManager.this, error);
                            if (!"tooMuch".equals(errorInfoOf(PanelUserManager.this))) {
                                XLog.dbg("需要登录的账户不存在" + name);
                                setErrorInfo(PanelUserManager.this, "用户名密码错误");
                                callSt = true;
                                clearAutoLogin();
                            } else {
                                if (getLoginSubscription() != null && !getLoginSubscription().isDisposed()) {
                                    getLoginSubscription().dispose();
                                    setLoginSubscription(null);
                                }
                            }
                        }
                    }
                    // On the rejection path the consumer gets false and the method returns before
                    // the isLogin() report, so the consumer hears the outcome once.
                    if (callSt) {
                        try {
                            XLog.dbg("注册后首次登录--------");
                            consumer.accept(false);
                        } catch (Exception exp) {
                        }
                    }
                    if (consumer == null) {
                        return;
                    }
                    if (callSt) {
                        return;
                    }
                    try {
                        // Otherwise the consumer gets the session state left by onLoginResult.
                        consumer.accept(isLogin());
                    } catch (Exception exp) {
                    }
                } catch (Exception e) {
                    XLog.error("login response", e);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("login#", e);
                if (e.getMessage() != null && e.getMessage().contains("checkServerTrusted")) {
                    setErrorInfo(PanelUserManager.this, "checkServerTrusted");
                }
                if (consumer != null) {
                    try {
                        consumer.accept(isLogin());
                    } catch (Exception exp) {
                    }
                }
            }

            @Override
            public void onComplete() {
            }
        });
        return false;
    }

    /**
     * Blocking registration by mobile code. On success onRegisterResult logs the session in with
     * the registration's access token. Returns isLogin().
     */
    public boolean register(String name, String password, String vcode) throws Exception {
        UserRequest request = new UserRequest();
        request.setAccount(name);
        request.setApp("client");
        request.setPassword(password);
        request.setMessageCode(vcode);
        request.setTerminal(Build.DEVICE);
        RegisterResult result = userService.register(request).execute().body();
        onRegisterResult(result, "mobile");
        return isLogin();
    }

    /**
     * Returns the registration request without subscribing or touching the session. The subscriber
     * must act on the result, as testRegister does by logging in.
     */
    public Observable<RegisterResult> registerAsync(String name, String password, String vcode) {

        UserRequest request = new UserRequest();
        request.setAccount(name);
        request.setApp("client");
        request.setPassword(password);
        request.setMessageCode(vcode);
        request.setTerminal(Build.DEVICE);
        return userService.registerAsync(request);
    }

    /**
     * Same as register, through the email endpoint and with login method "email".
     */
    public boolean registerByEmail(String name, String password, String vcode) throws Exception {
        UserRequest request = new UserRequest();
        request.setAccount(name);
        request.setApp("client");
        request.setPassword(password);
        request.setMessageCode(vcode);
        request.setTerminal(Build.DEVICE);
        RegisterResult result = userService.registerByEmail(request).execute().body();
        onRegisterResult(result, "email");
        return isLogin();
    }

    /**
     * Blocking WeChat login. The union-id check is started on a new thread before the result is
     * applied, so it runs whether or not the login succeeds. Returns isLogin().
     */
    public boolean wechatLogin(String unionId) throws Exception {

        LoginResult result = userService.wxLogin(unionId, getDevice()).execute().body();
        Utils.runInNewThread(1000, (arg) -> {
            checkWechatUnionId(arg);
        });
        onLoginResult(result, "wechat");
        return isLogin();
    }

    /**
     * Set to true once onWechatBindChecked stores a union id; never cleared in this class.
     */
    public static Boolean weChatLogin = Boolean.FALSE;

    /**
     * Asks the server for the WeChat union id on an io thread; the argument is ignored.
     */
    private void checkWechatUnionId(Object res) throws Exception {
        userService.getWechatUnionId().subscribeOn(Schedulers.io()).subscribe((res1) -> onWechatBindChecked(res1));
    }

    /**
     * Needs only a success code and a present result flag, true or false. The message field is
     * then saved as the union id for autoLogin.
     */
    private void onWechatBindChecked(BooleanResult result) throws Exception {
        Boolean str = result.isResult();
        if (BaseResult.isSuccess(result.getCode()) && str != null) {
            storeWechatUnionId(result.getMsg());
            weChatLogin = true;
        }
    }

    /**
     * Makes no request and returns an empty BaseResult when logged out. The session is marked
     * logged out and saved login cleared before the request, so local state changes even if the
     * request fails or throws. The token, user fields and listeners are left alone, and a null
     * body yields an empty result.
     */
    public BaseResult logout() throws IOException {
        if (!isLogin()) {
            return new BaseResult();
        }
        user.loggedIn = false;
        if (context != null) {
            clearAutoLogin();
        }
        BaseResult result = userService.logout().execute().body();
        if (result == null) {
            return new BaseResult();
        }
        result.isSuccess();
        return result;
    }

    /**
     * Marks the session logged out before the request. Saved login data is kept, so hasLoginSaved
     * can stay true. A null body yields an empty result.
     */
    public BooleanResult unregister() throws IOException {
        if (!isLogin()) {
            return new BooleanResult();
        }
        user.loggedIn = false;
        BooleanResult result = userService.unregister().execute().body();
        return result == null ? new BooleanResult() : result;
    }

    /**
     * Blocking Huawei login; a failed reply also goes through onLoginResult and so fires onLogout.
     * On success the open id is stored for autoLogin's first step. unionId is only passed to the
     * server.
     */
    public boolean hwLogin(String openId, String unionId) throws Exception {

        LoginResult result = userService.hwLogin(openId, unionId, getDevice()).execute().body();
        onLoginResult(result, "huawei");
        boolean login = isLogin();
        if (login) {
            storeHuaweiOpenId(openId);
        }
        return login;
    }

    /**
     * Same as hwLogin, through the Honor endpoint; the stored id feeds autoLogin's second step.
     */
    public boolean HonorLogin(String openId, String unionId) throws Exception {
        LoginResult result = userService.HonorLogin(openId, unionId, getDevice()).execute().body();
        onLoginResult(result, "honor");
        boolean login = isLogin();
        if (login) {
            storeHonorOpenId(openId);
        }
        return login;
    }

    public String getToken() {
        return user.token;
    }

    /**
     * Role 2 or higher counts as pro; false when logged out.
     */
    public boolean isPro() {
        if (!isLogin()) {
            return false;
        }
        return user.role >= 2 ? true : false;
    }

    public int getRole() {
        if (!isLogin()) {
            return 0;
        }
        return user.role;
    }

    /**
     * Asks the server: a true result raises role to 2, while false never lowers it. A failure
     * code, a null body or any exception returns false.
     */
    public boolean checkPro() {
        if (!isLogin()) {
            return false;
        }
        try {
            BooleanResult result = userService.isPro().execute().body();
            if (!BaseResult.isSuccess(result.getCode())) {
                return false;
            }
            if (result.isResult()) {
                user.role = 2;
            }
            return result.isResult();
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * Stores the server's answer in roomAbility either way. A failure code or exception returns
     * false and leaves it as it was.
     */
    public boolean checkRoomAbility() {
        if (!isLogin()) {
            return false;
        }
        try {
            BooleanResult result = userService.roomAbility().execute().body();
            if (!BaseResult.isSuccess(result.getCode())) {
                return false;
            }
            if (result.isResult()) {
                user.roomAbility = true;
            } else {
                user.roomAbility = false;
            }
            return result.isResult();
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * A null code is sent as "". The long result is narrowed to int, so values outside the int
     * range wrap. Failure or an exception returns 0.
     */
    public int getRoomAbility(String code) {
        try {
            String roomCode = code == null ? "" : code;
            LongResult result = userService.getRoomAbility(roomCode).execute().body();
            if (BaseResult.isSuccess(result.getCode())) {
                return (int) result.getResult();
            }
        } catch (Exception exp) {
        }
        return 0;
    }

    /**
     * Within this class, loggedIn is set by onLoginResult and onRegisterResult and cleared by
     * them, logout and unregister.
     */
    public boolean isLogin() {
        return user.loggedIn;

    }

    /**
     * Every login route ends here. A null or failed result logs the session out and calls onLogout
     * on each listener. Success starts two flag requests and two bind-state queries in the
     * background, stops the auto-login timer, fills the session, refreshes VIP state, publishes
     * the token and calls onLogin. The bind flags arrive later, so listeners may still see earlier
     * values. Any non-null result leaves its message in errorInfo.
     */
    public final void onLoginResult(LoginResult result, final String methed) {
        if (result == null || !result.isSuccess()) {
            user.loggedIn = false;
            for (UserLoginListener listener : userLoginListeners) {
                listener.onLogout(user);
            }
        } else {

            // Only a body of exactly "0" changes hw_c; request errors are ignored.
            userService.hw_c().subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(ResponseBody str) {
                    try {
                        String p = str.string();
                        if ("0".equals(p)) {
                            PanelUserManager.hw_c = 0;
                        }
                    } catch (Exception e) {
                        XLog.error("time", e);
                    }
                }

                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onComplete() {

                }
            });
            // Bodies other than "0" or "1", and request errors, leave show_hw unchanged.
            userService.show_hw().subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ResponseBody str) {
                    try {
                        String p = str.string();
                        if ("0".equals(p)) {
                            PanelUserManager.show_hw = 0;
                        } else if ("1".equals(p)) {
                            PanelUserManager.show_hw = 1;
                        }
                    } catch (Exception e) {
                        XLog.error("time", e);
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
            //登录成功需要移除自动登录定时器
            if (loginSubscription != null) {
                if (!loginSubscription.isDisposed()) {
                    loginSubscription.dispose();
                }
                loginSubscription = null;
            }
            user.loggedIn = true;
            user.loginMethod = methed;

            // The token comes from the reply's top level here, whereas onRegisterResult takes the
            // access token from accessInfo.
            user.token = result.getToken();
            LoginResult.ResultBean.UserInfoBean userInfo = result.getResult().getUserInfo();
            user.notePassword = userInfo.getNotePassword();
            user.honorId = userInfo.getHonorId();
            // The isBindMobile answer is stored in huaweiBound and the isBindWechat answer in
            // bindWechat, whenever each query finishes.
            isBindMobile().subscribe(new Observer<BooleanResult>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BooleanResult str) {
                    XLog.dbg("isBindMobile:" + str.isResult());
                    if (str.isResult()) {
                        getUserSession(PanelUserManager.this).huaweiBound = true;
                    } else {
                        getUserSession(PanelUserManager.this).huaweiBound = false;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XLog.error("isBindMobile", e);
                }

                @Override
                public void onComplete() {

                }
            });
            isBindWechat().subscribe(new Observer<BooleanResult>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BooleanResult str) {
                    XLog.dbg("isBindWechat:" + str.isResult());
                    if (str.isResult()) {
                        getUserSession(PanelUserManager.this).bindWechat = true;
                    } else {
                        getUserSession(PanelUserManager.this).bindWechat = false;
                    }
                }

                @Override
                public void onError(Throwable e) {
                    XLog.error("isBindMobile", e);
                }

                @Override
                public void onComplete() {

                }
            });
            user.headImgUrl = userInfo.getHeadImgUrl();
            user.email = userInfo.getEmail();
            user.mobile = userInfo.getMobile();
            user.expireTime = result.getResult().getAccessInfo().getExpire();
            user.username = userInfo.getUsername();
            // role is set before isPro() below, which reads both loggedIn and role, so VIP
            // handling follows this login's role.
            user.role = result.getResult().getUserInfo().getRole();
            user.userId = userInfo.getId();
            //刷新VIP
            VipChecker.resetVipCache();

            // A pro user saves the VIP time and any other user deletes the VIP file, so VIP state
            // follows each login.
            if (isPro()) {
                VipChecker.saveVipTime();
            } else {
                VipChecker.deleteVipFile(null);
            }
            // The token is published before listeners run, so it is already in place for them.
            UserServiceImpl.token = getToken();
            for (UserLoginListener listener : userLoginListeners) {
                listener.onLogin(user);
            }
        }
        if (result != null) {
            errorInfo = result.getMsg();
        }
    }

    /**
     * Works like onLoginResult, but failure also deletes the VIP file. Success sets only the head
     * image, method, email, mobile, expiry and the token from accessInfo; role, userId, username
     * and the bind flags keep earlier values.
     */
    public final void onRegisterResult(RegisterResult result, String methed) {
        if (result == null || !result.isSuccess()) {
            user.loggedIn = false;
            for (UserLoginListener listener : userLoginListeners) {
                listener.onLogout(user);
            }
            VipChecker.deleteVipFile(null);
        } else {
            user.loggedIn = true;
            RegisterResult.ResultBean.UserInfoBean userInfo = result.getResult().getUserInfo();
            user.headImgUrl = userInfo.getHeadImgUrl();
            user.loginMethod = methed;
            user.email = userInfo.getEmail();
            user.mobile = userInfo.getMobile();
            user.expireTime = result.getResult().getAccessInfo().getExpire();
            user.token = result.getResult().getAccessInfo().getAccessToken();
            UserServiceImpl.token = getToken();
            for (UserLoginListener listener : userLoginListeners) {
                listener.onLogin(user);
            }
        }
        if (result != null) {
            errorInfo = result.getMsg();
        }
    }

    /**
     * Blocking; returns Retrofit's body, which is null for an unsuccessful response.
     */
    public UserInfo getUserInfo() throws IOException {
        UserInfo result = userService.getUserInfo().execute().body();
        return result;
    }

    public Observable<StringResult> getUserMobile(long userId) {
        return userService.userMobile(userId).subscribeOn(Schedulers.io());
    }

    /**
     * Returns false when logged out. Sends the session email as addr, sex 1 and both names, and on
     * success stores only username locally. A failed result is logged, and a null body or any
     * exception returns false.
     */
    public boolean updateInfo(String userName, String nickName) {
        if (!isLogin()) {
            return false;
        }
        UpdateUserParam param = new UpdateUserParam();

        param.setAddr(user.email);
        param.setSex(1);
        param.setUsername(userName);
        param.setNickname(nickName);
        try {
            BooleanResult result = userService.updateInfo(param).execute().body();
            if (BaseResult.isSuccess(result.getCode()) && result.isResult()) {
                user.username = userName;
            } else {
                XLog.error("update info failed:" + result.getMsg());
            }
            return BaseResult.isSuccess(result.getCode()) && result.isResult();
        } catch (Exception exp) {
            XLog.error("update info failed", exp);
        }
        return false;
    }

    /**
     * The new password fills both the password and confirmation fields. The returned Observable
     * has no subscribeOn, so the request runs on the subscriber's thread and only once subscribed.
     */
    public Observable<BaseResult> updatePassword(String oldPwd, String newPwd) {
        UpdatePasswordParam param = new UpdatePasswordParam();

        param.setOldPassword(oldPwd);
        param.setPassword(newPwd);
        param.setSurePassword(newPwd);
        return userService.updatePassword(param);
    }

    /**
     * Blocking; the body may be null for an unsuccessful response.
     */
    public UserPackageInfoResult getUserPackageList() throws IOException {
        UserPackageInfoResult result = userService.getUserPakgeList().execute().body();
        return result;
    }

    /**
     * Name given to the last createRoom call; destory closes this room.
     */
    public String roomName = "";
    /**
     * Server id of the room this device created, 0 when none; a successful join, leave or close
     * resets it to 0.
     */
    public long roomId = 0;

    public long getRoomId() {
        return roomId;
    }

    /**
     * Blocking. It starts from a failed result with 0, so early exits carry "not login" or "no
     * package". It uses the first package unless any has type "month". The loop does not stop at a
     * match, so the last monthly package wins: for [time, month A, month B] it picks month B. On
     * success roomId takes the returned id.
     */
    public LongResult createRoom(String roomCode, String roomName) throws IOException {
        LongResult result = new LongResult();
        result.setCode(BaseResult.CODE_FAILED);
        result.setResult(0L);
        if (!isLogin()) {
            result.setMsg("not login");
            return result;
        }
        UserPackageInfoResult packageList = getUserPackageList();
        List<UserPackageInfoResult.ResultBean> infos = packageList.getResult();
        if (infos.size() < 1) {
            result.setMsg("no package");
            return result;
        }
        UserPackageInfoResult.ResultBean targetInfo = infos.get(0);
        // prefer a monthly package when there is one
        for (UserPackageInfoResult.ResultBean info : infos) {
            if ("month".equals(info.getPackageType())) {
                targetInfo = info;
            }
        }

        CreateRoomParam param = new CreateRoomParam();

        param.setRoomId(roomCode);
        param.setRoomName(roomName);
        param.setRoomOwnDevice(Build.DEVICE);
        param.setRoomOwnIp(localIp);
        param.setPackageType(targetInfo.getPackageType());
        param.setTargetId(targetInfo.getTargetId());

        XLog.dbg("create room with : " + targetInfo.getPackageName() + ", " + targetInfo.getPackageType() + " end time = " + targetInfo.getEndTime() + " remain =" + targetInfo.getTimeRemain());
        // Assigned before the request, so it holds the new name even when creation fails.
        this.roomName = roomName;
        result = userService.createRoom(param).execute().body();
        if (BaseResult.isSuccess(result.getCode())) {
            roomId = result.getResult();
        }
        return result;
    }

    public BooleanResult getRoomName() throws IOException {
        if (!isLogin()) {
            return new BooleanResult();
        }
        return userService.getRoomName().execute().body();
    }

    /**
     * Blocking, and returns an empty result when logged out. Sends the room name, localIp and
     * getDevice(); success resets roomId to 0.
     */
    public BooleanResult joinRoom(String roomName) throws IOException {
        if (!isLogin()) {
            return new BooleanResult();
        }
        RoomMembersParam param = new RoomMembersParam();

        param.setRoomName(roomName);
        param.setUserIp(localIp);
        param.setUserDevice(getDevice());
        BooleanResult result = userService.joinRoom(param).execute().body();
        if (result.isResult()) {
            roomId = 0;
        }
        return result;
    }

    /**
     * Same request shape as joinRoom, through the leave endpoint; success resets roomId to 0.
     */
    public BooleanResult leaveRoom(String roomName) throws IOException {
        if (!isLogin()) {
            return new BooleanResult();
        }
        RoomMembersParam param = new RoomMembersParam();

        param.setRoomName(roomName);
        param.setUserIp(localIp);
        param.setUserDevice(getDevice());
        BooleanResult result = userService.leaveRoom(param).execute().body();
        if (result.isResult()) {
            roomId = 0;
        }
        return result;
    }

    /**
     * Returns an empty result without a request when logged out; success resets roomId to 0.
     */
    public BooleanResult closeRoom(String roomName) throws IOException {
        if (!isLogin()) {
            return new BooleanResult();
        }
        BooleanResult result = userService.closeRoom(roomName).execute().body();
        if (result.isResult()) {
            roomId = 0;
        }
        return result;
    }

    /**
     * Blocking, with no login check. time is sent as minutes, and the long result is narrowed to
     * int.
     */
    public int updateRoomTime(String roomName, int time) throws Exception {
        UpdateRoomTimeParam param = new UpdateRoomTimeParam();

        param.setRoom(roomName);
        param.setMinutes(time);
        LongResult result = userService.updateRoomTime(param).execute().body();
        return (int) result.getResult();
    }

    public Observable<PayProResult> payPro() {
        return userService.payPro().subscribeOn(Schedulers.io());
    }

    public Observable<PayProResult> payPro2(String mac) {
        return userService.payPro2(mac).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> isBindMobile() {
        return userService.isBindMobile().subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> isBindWechat() {
        return userService.isBindWechat().subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> isBindEmail() {
        return userService.isBindEmail().subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> isBindHonor() {
        return userService.isBindHonor().subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> isBindHuaWei() {
        return userService.isBindHuaWei().subscribeOn(Schedulers.io());
    }

    /**
     * Read from the mobile stored by the last login, not queried; null or empty counts as unbound.
     */
    public boolean hasBindMobile() {
        if (user.mobile == null) {
            return false;
        }
        return !user.mobile.isEmpty();
    }

    public boolean hasBindEmail() {
        if (user.email == null) {
            return false;
        }
        return !user.email.isEmpty();
    }

    /**
     * Reads the flag that onLoginResult's background query fills, so right after login it may hold
     * the previous value.
     */
    public boolean hasBindWechat() {
        return user.bindWechat;
    }

    /**
     * Reads huaweiBound, which onLoginResult fills from the isBindMobile query in the background.
     */
    public boolean hasBindHuawei() {
        return user.huaweiBound;
    }

    /**
     * Read from the honorId of the last login; null or empty counts as unbound.
     */
    public boolean hasBindHonor() {
        if (user.honorId == null) {
            return false;
        }
        return !user.honorId.isEmpty();
    }

    public Observable<BooleanResult> bindHuaWei(String token) {
        return userService.bindHuaWei(token).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> bindHonor(String token) {
        return userService.bindHonor(token).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> bindWechat(String uid) {
        return userService.bindWechat(uid).subscribeOn(Schedulers.io());
    }

    /**
     * Server request only; the session email changes through setLocalEmail.
     */
    public Observable<BooleanResult> setEmail(String email, String captcha) {
        UserSetEmailParam param = new UserSetEmailParam();
        param.setEmail(email);
        param.setCaptcha(captcha);
        return userService.setEmail(param).subscribeOn(Schedulers.io());
    }

    /**
     * Local only: ignored when logged out or when Utils.isEmailFormat rejects the address.
     */
    public void setLocalEmail(String email) {
        if (isLogin() && user != null) {
            if (!Utils.isEmailFormat(email)) {
                return;
            }
            user.email = email;
        }
    }

    public Observable<BooleanResult> setMobile(String mobile, String vldcode) {
        UserSetMobileParam param = new UserSetMobileParam();
        param.setMobile(mobile);
        param.setCaptcha(vldcode);
        return userService.setMobile(param).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> checkMobileAccount(String account) {
        return userService.checkMobile(account).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> checkEmailAccount(String account) {
        return userService.checkEmail(account).subscribeOn(Schedulers.io());
    }

    /**
     * The message code is sent as the valid code.
     */
    public Observable<BaseResult> resetPassword(String account, String password, String messageCode) {
        ResetPasswordParam param = new ResetPasswordParam();
        param.setAccount(account);
        param.setPassword(password);
        param.setValidCode(messageCode);
        return userService.resetPassword(param).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> sendSmsCaptcha(String mobile) {
        return userService.sendSmsCaptcha(mobile).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> sendSmsCaptchaNoCheck(String mobile) {
        return userService.sendValidCode(mobile).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> sendSmsCaptchaNoCheckNull(String mobile) {
        return userService.sendValidCodeNull(mobile).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> sendEmailCapthca(String email) {
        XLog.dbg("发送注册账号到服务端2：" + email);
        return userService.sendEmailCaptcha(email).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> sendEmailCapthcaNo(String email) {
        XLog.dbg("发送注册账号到服务端q：" + email);
        return userService.sendEmailCaptchaNo(email).subscribeOn(Schedulers.io());
    }

    /**
     * Non-Chinese locales use the En endpoint. sendEmailCapthcaNo below uses No for Chinese and
     * the same En endpoint otherwise.
     */
    public Observable<BooleanResult> sendEmailCapthca(Context mContext, String email) {
        if (!Utils.isZh(mContext)) {
            return userService.sendEmailCaptchaEn(email).subscribeOn(Schedulers.io());
        }
        return userService.sendEmailCaptcha(email).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> sendEmailCapthcaNo(Context mContext, String email) {
        if (Utils.isZh(mContext)) {
            XLog.dbg("发送注册账号到服务端0：" + email);
            return userService.sendEmailCaptchaNo(email).subscribeOn(Schedulers.io());
        }
        return userService.sendEmailCaptchaEn(email).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> checkSmsCaptcha(String mobile, String vcode) {
        return userService.checkSmsCaptcha(mobile, vcode).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> checkEmail(String email) {
        return userService.checkEmail(email).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> checkEmailCaptcha(String mobile, String vcode) {
        return userService.checkEmailCaptcha(mobile, vcode).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> checkEmailCaptchaNo(String mobile, String vcode) {
        return userService.checkEmailCaptchaNo(mobile, vcode).subscribeOn(Schedulers.io());
    }

    /**
     * Each send*Event method broadcasts USER_ACTION_EVENT with its code under
     * USER_ACTION_EVENT_KEY. All of them need context, which destory clears.
     */
    public void sendCancelEvent() {
        Intent intent = new Intent(USER_ACTION_EVENT);
        intent.putExtra(USER_ACTION_EVENT_KEY, USER_EVENT_CANCEL);
        context.sendBroadcast(intent);
    }

    public void sendLoginEvent() {
        Intent intent = new Intent(USER_ACTION_EVENT);
        intent.putExtra(USER_ACTION_EVENT_KEY, USER_EVENT_LOGIN);
        context.sendBroadcast(intent);
    }

    public void sendLogoutEvent() {
        Intent intent = new Intent(USER_ACTION_EVENT);
        intent.putExtra(USER_ACTION_EVENT_KEY, USER_EVENT_LOGOUT);
        context.sendBroadcast(intent);
    }

    public void sendPayDoneEvent() {
        Intent intent = new Intent(USER_ACTION_EVENT);
        intent.putExtra(USER_ACTION_EVENT_KEY, USER_EVENT_PAY_DONE);
        context.sendBroadcast(intent);
    }

    public void sendRegisterEvent() {
        Intent intent = new Intent(USER_ACTION_EVENT);
        intent.putExtra(USER_ACTION_EVENT_KEY, USER_EVENT_REGISTER);
        context.sendBroadcast(intent);
    }

    public void sendUserDismissEvent() {
        Intent intent = new Intent(USER_ACTION_EVENT);
        intent.putExtra(USER_ACTION_EVENT_KEY, USER_EVENT_DISMISS);
        context.sendBroadcast(intent);
    }

    /**
     * Returns false when WeChat is not installed; otherwise sends a SendAuth request with userinfo
     * scope and a fixed state. This class does not handle the reply.
     */
    public boolean sendWechatLoginReq() {
        if (!wxApi.isWXAppInstalled()) {
            return false;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        wxApi.sendReq(req);
        return true;
    }

    /**
     * Builds a normal order for the package type and target and returns the WeChat pay-info
     * request on io.
     */
    public Observable<WXPlaceOrderResult> getPayInfoByWechat(String type, int targetId) {
        OrderParam param = new OrderParam();

        param.setOrderNormal();
        param.setPackageType(type);
        param.setTargetId(targetId);

        return userService.getPayInfoByWechat(param).subscribeOn(Schedulers.io());
    }

    /**
     * Blocking. Requests an order through getOrderSync, which is returned, then a WeChat order
     * through placeOrder. On success it opens WeChat pay and polls the order status every 10 s on
     * the computation scheduler, logging each reply.
     */
    public final GetOrderResult placeSponsorOrder(String type, int targetId) throws IOException {
        OrderParam param = new OrderParam();

        param.setOrderNormal();
        param.setPackageType(type);
        param.setTargetId(targetId);

        GetOrderResult result = userService.getOrderSync(param).execute().body();
        XLog.dbg("begin order: " + gsonToString(result));

        final WXPlaceOrderResult wxResult = userService.placeOrder(param).execute().body();
        if (wxResult != null && wxResult.getResult() != null) {
            XLog.dbg("wx result=" + wxResult.getResult().getData().getCodeUrl());
            XLog.dbg("wx  qr result=" + URLDecoder.decode(wxResult.getResult().getData().getCodeUrl()));
        }
        if (wxResult.isSuccess()) {
            sendWechatPay(wxResult.getPartnerId(), wxResult.getPrepayId());
            Observable.interval(10L, TimeUnit.SECONDS).subscribe(new Observer<Long>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Long aLong) {
                    try {
                        XLog.dbg("order status: " + gsonToString(getOrderStatus(wxResult.getOrderId())));
                    } catch (IOException e) {
                        XLog.error("get order status", e);
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
        XLog.dbg("sponsorOrderPayment order: " + gsonToString(wxResult));

        return result;
    }

    /**
     * Asynchronous counterpart of the first request in placeSponsorOrder; returns the order on io.
     */
    public Observable<GetOrderResult> placeOrder(String type, int targetId) {
        OrderParam param = new OrderParam();
        param.setOrderNormal();
        param.setPackageType(type);
        param.setTargetId(targetId);
        return userService.getOrder(param).subscribeOn(Schedulers.io());
    }

    public Observable<TimePackageListResult> getTimePackages() {
        return userService.getTimePackages().subscribeOn(Schedulers.io());
    }

    public Observable<MonthPackageListResult> getMonthPackages() {
        return userService.getMonthPackages().subscribeOn(Schedulers.io());
    }

    public Observable<GetTimePackageResult> getTimePackageList() {
        return userService.getTimePackageList().subscribeOn(Schedulers.io());
    }

    public Observable<GetMonthPackageResult> getMonthPackageList() {
        return userService.getMonthPackageList().subscribeOn(Schedulers.io());
    }

    public Observable<UserPackageInfo> getUserPackageInfo() {
        return userService.getUserPakgeInfo().subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> getTimePackageInfo() {
        return userService.getTimePackageInfo().subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> getMonthPackageInfo() {
        return userService.getMonthPackageInfo().subscribeOn(Schedulers.io());
    }

    /**
     * Blocking status lookup; placeSponsorOrder's polling calls it.
     */
    public StringResult getOrderStatus(String orderIdV1) throws IOException {
        return userService.getOrderStatus(orderIdV1).execute().body();
    }

    public Observable<StringResult> googlePayPro(GooglePayOrder order) {
        return userService.googlePay(order).subscribeOn(Schedulers.io());
    }

    public Observable<StringResult> huaweiPayPro(HuaweiPayOrder order) {
        return userService.huaweiPay(order).subscribeOn(Schedulers.io());
    }

    public Observable<LongResult> buyBySn(String sn, String token, String channel) {
        return userService.buyBySn(sn, token, channel).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> sumbitInvoice(String orderSn, double amount, String invoiceTiltle, int type) {
        SumbitInvoiceParam param = new SumbitInvoiceParam();
        param.setAmount(amount);
        param.setOrderSns(orderSn);

        return userService.submitInvoice(param).subscribeOn(Schedulers.io());
    }

    public Observable<ApplyInvoiceResult> applyInvoice(String orderSn) {
        return userService.applyInvoice(orderSn).subscribeOn(Schedulers.io());
    }

    /**
     * Copies the six invoice values into an InvoiceParam and returns the request on io.
     */
    public Observable<BooleanResult> applyInvoices(String invoiceTitle, String taxNumber, String consignee, String shippingAddress, String consigneeMobile, String orderSns) {
        InvoiceParam param = new InvoiceParam();
        param.setInvoiceTitle(invoiceTitle);
        param.setTaxNumber(taxNumber);
        param.setConsignee(consignee);
        param.setShippingAddress(shippingAddress);
        param.setConsigneeMobile(consigneeMobile);
        param.setOrderSns(orderSns);

        return userService.applyInvoices(param).subscribeOn(Schedulers.io());
    }

    /**
     * A null code is sent as ""; blocking.
     */
    public BooleanResult gvGetRoomName(String code) throws IOException {
        String code2 = "";
        if (code != null) {
            code2 = code;
        }
        return userService.gvGetRoomName(code2).execute().body();
    }

    public Observable<BooleanResult> gvApplyInvoices(String invoiceTitle, String taxNumber, String consignee, String shippingAddress, String consigneeMobile, String orderSns) {
        InvoiceParam param = new InvoiceParam();
        param.setInvoiceTitle(invoiceTitle);
        param.setTaxNumber(taxNumber);
        param.setConsignee(consignee);
        param.setShippingAddress(shippingAddress);
        param.setConsigneeMobile(consigneeMobile);
        param.setOrderSns(orderSns);

        return userService.gvApplyInvoices(param).subscribeOn(Schedulers.io());
    }

    /**
     * Sends the mac with target id 0.
     */
    public Observable<BooleanResult> gvPlaceOrder(String mac) {

        GvPlaceOrderParam param = new GvPlaceOrderParam();

        param.setMac(mac);
        param.setTargetId(0);

        return userService.gvPlaceOrder(param).subscribeOn(Schedulers.io());
    }

    public StringResult gvGetOrderStatus(String orderIdV1) throws IOException {
        return userService.gvGetOrderStatus(orderIdV1).execute().body();
    }

    /**
     * Page size is fixed at 200; pageNum is passed unchanged.
     */
    public Observable<GetOrderListResult> gvGetOrderInofs(int pageNum) {

        GetOrderListParam param = new GetOrderListParam();
        param.setPageNum(pageNum);
        param.setPageSize(200);

        return userService.gvGetOrderList(param).subscribeOn(Schedulers.io());
    }

    public Observable<UserPackageInfo> gvGetUserPackageInfo(String code) {

        return userService.gvGetUserPakgeInfo(code).subscribeOn(Schedulers.io());
    }

    public Observable<BooleanResult> gvFreeRecord(String code1) {


        return userService.gvFreeRecord(code1).subscribeOn(Schedulers.io());
    }

    /**
     * Requests one page of 200 orders and calls back with the caller's list and whether the reply
     * carried a success code. A request error gives false, and a null callback is allowed.
     */
    public void getOrderInfos(OrderInfoCallback callback, int pageNum, List<GetOrderListResult.ResultBean.ListBean> datas) {

        GetOrderListParam param = new GetOrderListParam();
        param.setPageNum(pageNum);
        param.setPageSize(200);

        userService.getOrderList(param).subscribeOn(Schedulers.io()).subscribe(new Observer<GetOrderListResult>() {


            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetOrderListResult baseResult) {
                if (BaseResult.isSuccess(baseResult.getCode())) {
                    if (callback != null) {
                        callback.onOrderInfos(datas, true);
                    }
                } else {
                    if (callback != null) {
                        callback.onOrderInfos(datas, false);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("getOrderList", e);
                if (callback != null) {
                    callback.onOrderInfos(datas, false);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    //获取订单列表////////////////////////////////////////////////////////////

    public Observable<GetOrderListResult> getOrderInofs(int pageNum) {

        // Same page request as getOrderInfos, returned as an Observable on io for the caller to
        // handle.
        GetOrderListParam param = new GetOrderListParam();
        param.setPageNum(pageNum);
        param.setPageSize(200);
        return userService.getOrderList(param).subscribeOn(Schedulers.io());
    }

    /**
     * callback must be non-null. It receives the parsed NoteNews, or null when parsing yields
     * something else, the body cannot be read or the request fails.
     */
    public void getNews(GetNewsCallBack callback) {
        userService.news().subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseBody>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ResponseBody str) {
                try {
                    Object ret = Utils.stringToGson(str.string(), NoteNews.class);
                    if (ret instanceof NoteNews) {
                        NoteNews news = (NoteNews) ret;
                        callback.onNews(news);
                    } else {
                        callback.onNews(null);
                    }
                } catch (IOException e) {
                    XLog.error("news", e);
                    callback.onNews(null);
                }
            }

            @Override
            public void onError(Throwable e) {
                XLog.error("news", e);
                callback.onNews(null);
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
