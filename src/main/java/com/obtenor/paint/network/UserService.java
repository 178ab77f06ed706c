package com.obtenor.paint.network;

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

import okhttp3.ResponseBody;

import qa.e_2;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths with a leading slash resolve from the host root and ignore any path in the base URL, paths
 * without one are appended to it, and full URLs bypass the base URL entirely.
 */
public interface UserService {

    /**
     * Requests the host root and returns the raw body, which the caller must close to release the
     * connection.
     */
    @GET("/")
    Call<ResponseBody> check();

    /**
     * Has a leading slash, unlike the other user/api calls, so the two forms reach different URLs
     * if the base URL carries a path.
     */
    @POST("/user/api/getWechatUnionId")
    e_2<BooleanResult> getWechatUnionId();

    @GET("wechatLogin")
    Call<LoginResult> wechatLogin(@Query("unionid") String unionid, @Query("terminal") String terminal);

    @GET("wxLogin")
    Call<LoginResult> wxLogin(@Query("code") String code, @Query("terminal") String terminal);

    @GET("bindWechat")
    e_2<BooleanResult> bindWechat(@Query("code") String code);

    @POST("user/api/isBindWechat")
    e_2<BooleanResult> isBindWechat();

    @POST("user/api/setMobile")
    e_2<BooleanResult> setMobile(@Body UserSetMobileParam param);

    @POST("user/api/setEmail")
    e_2<BooleanResult> setEmail(@Body UserSetEmailParam param);

    @POST("user/api/isBindMobile")
    e_2<BooleanResult> isBindMobile();

    @POST("user/api/isBindEmail")
    e_2<BooleanResult> isBindEmail();

    @POST("messageCode/api/checkEmailCaptchaNo")
    e_2<BooleanResult> checkEmailCaptchaNo(@Query("email") String email, @Query("captcha") String captcha);

    @POST("messageCode/api/sendEmailCaptchaNo")
    e_2<BooleanResult> sendEmailCaptchaNo(@Query("email") String email);

    @POST("messageCode/api/checkEmailCaptcha")
    e_2<BooleanResult> checkEmailCaptcha(@Query("email") String email, @Query("captcha") String captcha);

    @POST("messageCode/api/sendEmailCaptcha")
    e_2<BooleanResult> sendEmailCaptcha(@Query("email") String email);

    @POST("messageCode/api/en/sendEmailCaptcha")
    e_2<BooleanResult> sendEmailCaptchaEn(@Query("email") String email);

    /**
     * The Java parameter is named mobile, but the server key is phone.
     */
    @POST("messageCode/api/checkSmsCaptcha")
    e_2<BooleanResult> checkSmsCaptcha(@Query("phone") String mobile, @Query("captcha") String captcha);

    @POST("messageCode/api/sendSmsCaptcha")
    e_2<BooleanResult> sendSmsCaptcha(@Query("phone") String mobile);

    @POST("messageCode/api/sendValidCode")
    e_2<BooleanResult> sendValidCode(@Query("phone") String mobile);

    @POST("messageCode/api/sendValidCodeNull")
    e_2<BooleanResult> sendValidCodeNull(@Query("phone") String mobile);

    @GET("hwLogin")
    Call<LoginResult> hwLogin(@Query("code") String code, @Query("name") String name, @Query("terminal") String terminal);

    @GET("hwBind")
    e_2<BooleanResult> bindHuaWei(@Query("code") String code);

    @POST("user/api/isBindHuawei")
    e_2<BooleanResult> isBindHuaWei();

    @GET("honorLogin")
    Call<LoginResult> HonorLogin(@Query("code") String code, @Query("name") String name, @Query("terminal") String terminal);

    @GET("honorBind")
    e_2<BooleanResult> bindHonor(@Query("code") String code);

    @POST("user/api/isBindHonor")
    e_2<BooleanResult> isBindHonor();

    @POST("user/api/updateApiUserMess")
    Call<BooleanResult> updateInfo(@Body UpdateUserParam param);

    @POST("room/api/insertRoom")
    Call<LongResult> createRoom(@Body CreateRoomParam param);

    @GET("room/user/getRoomName")
    Call<BooleanResult> getRoomName();

    @GET("room/user/close")
    Call<BooleanResult> closeRoom(@Query("name") String name);

    @GET("principal/getCurUser")
    Call<UserInfo> getUserInfo();

    @POST("logout")
    Call<BaseResult> logout();

    @POST("/user/api/unregister")
    Call<BooleanResult> unregister();

    @POST("reset-pwd")
    e_2<BaseResult> resetPassword(@Body ResetPasswordParam param);

    @POST("update-pwd")
    e_2<BaseResult> updatePassword(@Body UpdatePasswordParam param);

    @GET("/getMobile")
    e_2<StringResult> userMobile(@Query("id") long id);

    @POST("user_package/api/getUserPackageInfo")
    e_2<UserPackageInfo> getUserPakgeInfo();

    @POST("user_package/api/getApiUserPackageList")
    Call<UserPackageInfoResult> getUserPakgeList();

    @POST("/order/api/payPro")
    e_2<PayProResult> payPro();

    /**
     * How this String body is encoded depends on the converters registered on the Retrofit
     * instance.
     */
    @POST("/order/api/payPro2")
    e_2<PayProResult> payPro2(@Body String sku);

    /**
     * Same endpoint as getPayInfoByWechat, and only the return wrapper differs, so keep the two
     * paths in step.
     */
    @POST("order/api/sponsorOrderPayment")
    Call<WXPlaceOrderResult> placeOrder(@Body OrderParam order);

    @POST("order/api/sponsorOrderPayment")
    e_2<WXPlaceOrderResult> getPayInfoByWechat(@Body OrderParam order);

    @GET("order/api/checkOrderStatus")
    Call<StringResult> getOrderStatus(@Query("orderNo") String orderNo);

    /**
     * Shares its endpoint with getOrderSync; keep the two paths in step.
     */
    @POST("order/api/beginOrder")
    e_2<GetOrderResult> getOrder(@Body OrderParam order);

    @POST("order/api/beginOrder")
    Call<GetOrderResult> getOrderSync(@Body OrderParam order);

    @GET("serial")
    e_2<StringResult> testSerial(@Query("bizCode") String bizCode);

    /**
     * A null sn, mac or device is left out of the query string rather than sent empty.
     */
    @POST("user_package/api/buy/packageKey")
    e_2<LongResult> buyBySn(@Query("sn") String sn, @Query("mac") String mac, @Query("device") String device);

    /**
     * A full URL, so this request ignores the base URL; the raw body must be closed after reading.
     */
    @GET("http://paint.app-host.example/qr/shop_infos")
    e_2<ResponseBody> shopInfos();

    // 获取所有月包信息
    @GET("packageMonth/api/getApiPackageMonthList")
    e_2<GetMonthPackageResult> getMonthPackageList();

    // 获取所有月包信息
    @GET("packageMonth/api/getPackageMonthList")
    e_2<MonthPackageListResult> getMonthPackages();

    // 获取所有时间包信息
    @GET("packageTime/api/getApiPackageTimeList")
    e_2<GetTimePackageResult> getTimePackageList();

    // 获取所有时间包信息
    @GET("packageTime/api/getPackageTimeList")
    e_2<TimePackageListResult> getTimePackages();

    // 获取月包的用户信息
    @GET("packageMonth/api/getPackageMonthInfo")
    e_2<BooleanResult> getMonthPackageInfo();

    // 获取时间包的用户信息
    @GET("packageTime/api/getPackageTimeInfo")
    e_2<BooleanResult> getTimePackageInfo();

    @POST("order/api/notifyOrders")
    Call<StringResult> notifyOrders();

    /**
     * Differs from getRoomAbility only by method and the mac query.
     */
    @POST("/user/ability/room")
    Call<BooleanResult> roomAbility();

    @GET("/user/ability/room")
    Call<LongResult> getRoomAbility(@Query("mac") String mac);

    @POST("room/api/updateTimeConsum")
    Call<LongResult> updateRoomTime(@Body UpdateRoomTimeParam param);

    @POST("/user/api/isPro")
    Call<BooleanResult> isPro();

    @POST("room_members/api/joinRoom")
    Call<BooleanResult> joinRoom(@Body RoomMembersParam param);

    @POST("room_members/api/leaveRoom")
    Call<BooleanResult> leaveRoom(@Body RoomMembersParam param);

    //华为支付
    @POST("/order/huawei_pay")
    e_2<StringResult> huaweiPay(@Body HuaweiPayOrder order);

    @POST("messageCode/api/getEmailCaptcha")
    Call<BooleanResult> getEmailCaptcha(@Query("email") String email);

    @POST("register")
    e_2<RegisterResult> registerAsync(@Body UserRequest userRequest);

    /**
     * Same endpoint as registerAsync; this one returns Call, the other e_2.
     */
    @POST("register")
    Call<RegisterResult> register(@Body UserRequest userRequest);

    @POST("registerByEmail")
    e_2<RegisterResult> registerByEmailAsync(@Body UserRequest userRequest);

    @POST("registerByEmail")
    Call<RegisterResult> registerByEmail(@Body UserRequest userRequest);

    @POST("messageCode/api/checkEmail")
    e_2<BooleanResult> checkEmail(@Query("email") String email);

    /**
     * Unlike the captcha calls, this one sends the number under the key mobile.
     */
    @POST("messageCode/api/checkMobile")
    e_2<BooleanResult> checkMobile(@Query("mobile") String mobile);

    @POST("messageCode/api/getSmsCaptcha")
    Call<BooleanResult> getSmsCaptcha(@Query("phone") String phone);

    /**
     * Returns the raw body, unlike loginSync, which parses a LoginResult; the caller must parse
     * and close it.
     */
    @POST("login")
    e_2<ResponseBody> login(@Body UserRequest user);

    @POST("login")
    Call<LoginResult> loginSync(@Body UserRequest user);

    @GET("room/gv/mac/getRoomName")
    Call<BooleanResult> gvGetRoomName(@Query("mac") String mac);

    @POST("user_package/gv/api/getUserPackageInfo")
    e_2<UserPackageInfo> gvGetUserPakgeInfo(@Query("mac") String mac);

    @POST("order/gv/api/getOrderList")
    e_2<GetOrderListResult> gvGetOrderList(@Body GetOrderListParam param);

    @GET("order/gv/api/checkOrderStatus")
    Call<StringResult> gvGetOrderStatus(@Query("orderNo") String orderNo);

    @POST("order/gv/api/placeOrder")
    e_2<BooleanResult> gvPlaceOrder(@Body GvPlaceOrderParam param);

    @POST("user_package/gv/api/freeRecord")
    e_2<BooleanResult> gvFreeRecord(@Query("mac") String mac);

    @POST("order/api/getOrderList")
    e_2<GetOrderListResult> getOrderList(@Body GetOrderListParam param);

    /**
     * The Java name is orderIds, but the query key sent is orderSns.
     */
    @POST("invoice/api/applyInvoice")
    e_2<ApplyInvoiceResult> applyInvoice(@Query("orderSns") String orderIds);

    @POST("invoice/api/applyInvoices")
    e_2<BooleanResult> applyInvoices(@Body InvoiceParam param);

    @POST("invoice/gv/api/applyInvoices")
    e_2<BooleanResult> gvApplyInvoices(@Body InvoiceParam param);

    @POST("invoice/api/submitInvoice")
    e_2<BooleanResult> submitInvoice(@Body SumbitInvoiceParam param);

    @POST("/order/gg_pay")
    e_2<StringResult> googlePay(@Body GooglePayOrder order);

    /**
     * Full URLs from here to the end bypass the base URL and return raw bodies that the caller
     * must close.
     */
    @GET("http://note.app-host.example/news")
    e_2<ResponseBody> news();

    @GET("http://note.app-host.example/shop")
    e_2<ResponseBody> shopLink();

    @GET("http://note.app-host.example/time_")
    e_2<ResponseBody> time();

    @GET("http://note.app-host.example/user_pk")
    e_2<ResponseBody> userPk();

    @GET("http://note.app-host.example/hw_s")
    e_2<ResponseBody> show_hw();

    @GET("http://note.app-host.example/hw_c")
    e_2<ResponseBody> hw_c();

    @GET("http://note.app-host.example/new_wx")
    e_2<ResponseBody> newWx();

    @GET("http://note.app-host.example/wx_ac")
    e_2<ResponseBody> wxAc();

    @GET("http://note.app-host.example/wx_clear")
    Call<ResponseBody> wxClear();

    @GET("http://note.app-host.example/getip")
    e_2<ResponseBody> getIp();
}
