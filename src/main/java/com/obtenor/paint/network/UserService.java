/*
 * Declares the app's HTTP API as a Retrofit interface; Retrofit builds the implementation, turning
 * each annotation into a request and converting the response into the declared type. Methods
 * returning Call send when the caller executes or enqueues them. Observable methods need an RxJava
 * 2 call adapter on the Retrofit instance and send a request on each subscription. Several pairs
 * hit the same endpoint with different return types. Paths with a leading slash resolve from the
 * host root, bare paths resolve from the base URL, and full URLs bypass the base entirely.
 */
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

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserService {

    /**
     * GET on the host root returning the raw body; a ResponseBody from a successful call must be
     * closed by the caller, or the connection is not released.
     */
    @GET("/")
    Call<ResponseBody> check();

    /**
     * The leading slash drops any path segment of the base URL, unlike the bare paths used by most
     * methods here.
     */
    @POST("/user/api/getWechatUnionId")
    Observable<BooleanResult> getWechatUnionId();

    /**
     * Retrofit omits a query parameter whose value is null, so passing null for terminal sends the
     * request without it rather than the text "null".
     */
    @GET("wechatLogin")
    Call<LoginResult> wechatLogin(@Query("unionid") String unionid, @Query("terminal") String terminal);

    @GET("wxLogin")
    Call<LoginResult> wxLogin(@Query("code") String code, @Query("terminal") String terminal);

    @GET("bindWechat")
    Observable<BooleanResult> bindWechat(@Query("code") String code);

    @POST("user/api/isBindWechat")
    Observable<BooleanResult> isBindWechat();

    @POST("user/api/setMobile")
    Observable<BooleanResult> setMobile(@Body UserSetMobileParam param);

    @POST("user/api/setEmail")
    Observable<BooleanResult> setEmail(@Body UserSetEmailParam param);

    @POST("user/api/isBindMobile")
    Observable<BooleanResult> isBindMobile();

    @POST("user/api/isBindEmail")
    Observable<BooleanResult> isBindEmail();

    @POST("messageCode/api/checkEmailCaptchaNo")
    Observable<BooleanResult> checkEmailCaptchaNo(@Query("email") String email, @Query("captcha") String captcha);

    @POST("messageCode/api/sendEmailCaptchaNo")
    Observable<BooleanResult> sendEmailCaptchaNo(@Query("email") String email);

    @POST("messageCode/api/checkEmailCaptcha")
    Observable<BooleanResult> checkEmailCaptcha(@Query("email") String email, @Query("captcha") String captcha);

    @POST("messageCode/api/sendEmailCaptcha")
    Observable<BooleanResult> sendEmailCaptcha(@Query("email") String email);

    @POST("messageCode/api/en/sendEmailCaptcha")
    Observable<BooleanResult> sendEmailCaptchaEn(@Query("email") String email);

    /**
     * The Java parameter mobile is sent under the query key phone; the server sees only the
     * annotation value.
     */
    @POST("messageCode/api/checkSmsCaptcha")
    Observable<BooleanResult> checkSmsCaptcha(@Query("phone") String mobile, @Query("captcha") String captcha);

    @POST("messageCode/api/sendSmsCaptcha")
    Observable<BooleanResult> sendSmsCaptcha(@Query("phone") String mobile);

    @POST("messageCode/api/sendValidCode")
    Observable<BooleanResult> sendValidCode(@Query("phone") String mobile);

    @POST("messageCode/api/sendValidCodeNull")
    Observable<BooleanResult> sendValidCodeNull(@Query("phone") String mobile);

    @GET("hwLogin")
    Call<LoginResult> hwLogin(@Query("code") String code, @Query("name") String name, @Query("terminal") String terminal);

    @GET("hwBind")
    Observable<BooleanResult> bindHuaWei(@Query("code") String code);

    @POST("user/api/isBindHuawei")
    Observable<BooleanResult> isBindHuaWei();

    @GET("honorLogin")
    Call<LoginResult> HonorLogin(@Query("code") String code, @Query("name") String name, @Query("terminal") String terminal);

    @GET("honorBind")
    Observable<BooleanResult> bindHonor(@Query("code") String code);

    @POST("user/api/isBindHonor")
    Observable<BooleanResult> isBindHonor();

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
    Observable<BaseResult> resetPassword(@Body ResetPasswordParam param);

    @POST("update-pwd")
    Observable<BaseResult> updatePassword(@Body UpdatePasswordParam param);

    /**
     * id is a primitive long, so it is always sent; 0 goes out as id=0 rather than being omitted.
     */
    @GET("/getMobile")
    Observable<StringResult> userMobile(@Query("id") long id);

    @POST("user_package/api/getUserPackageInfo")
    Observable<UserPackageInfo> getUserPakgeInfo();

    @POST("user_package/api/getApiUserPackageList")
    Call<UserPackageInfoResult> getUserPakgeList();

    @POST("/order/api/payPro")
    Observable<PayProResult> payPro();

    /**
     * The String body goes through the registered converter, so whether it reaches the server
     * quoted as JSON or as raw text depends on how Retrofit was built.
     */
    @POST("/order/api/payPro2")
    Observable<PayProResult> payPro2(@Body String sku);

    /**
     * placeOrder and getPayInfoByWechat post the same OrderParam to one endpoint; only the calling
     * style differs.
     */
    @POST("order/api/sponsorOrderPayment")
    Call<WXPlaceOrderResult> placeOrder(@Body OrderParam order);

    @POST("order/api/sponsorOrderPayment")
    Observable<WXPlaceOrderResult> getPayInfoByWechat(@Body OrderParam order);

    @GET("order/api/checkOrderStatus")
    Call<StringResult> getOrderStatus(@Query("orderNo") String orderNo);

    /**
     * getOrder and getOrderSync likewise share beginOrder, one reactive and one as a Call.
     */
    @POST("order/api/beginOrder")
    Observable<GetOrderResult> getOrder(@Body OrderParam order);

    @POST("order/api/beginOrder")
    Call<GetOrderResult> getOrderSync(@Body OrderParam order);

    @GET("serial")
    Observable<StringResult> testSerial(@Query("bizCode") String bizCode);

    /**
     * The three values travel in the URL with an empty POST body; a null mac or device is simply
     * left out.
     */
    @POST("user_package/api/buy/packageKey")
    Observable<LongResult> buyBySn(@Query("sn") String sn, @Query("mac") String mac, @Query("device") String device);

    /**
     * An absolute URL in the annotation replaces the base URL, so this request goes to a different
     * host and returns the unparsed body.
     */
    @GET("http://paint.app-host.example/qr/shop_infos")
    Observable<ResponseBody> shopInfos();

    // 获取所有月包信息
    @GET("packageMonth/api/getApiPackageMonthList")
    Observable<GetMonthPackageResult> getMonthPackageList();

    // 获取所有月包信息
    @GET("packageMonth/api/getPackageMonthList")
    Observable<MonthPackageListResult> getMonthPackages();

    // 获取所有时间包信息
    @GET("packageTime/api/getApiPackageTimeList")
    Observable<GetTimePackageResult> getTimePackageList();

    // 获取所有时间包信息
    @GET("packageTime/api/getPackageTimeList")
    Observable<TimePackageListResult> getTimePackages();

    // 获取月包的用户信息
    @GET("packageMonth/api/getPackageMonthInfo")
    Observable<BooleanResult> getMonthPackageInfo();

    // 获取时间包的用户信息
    @GET("packageTime/api/getPackageTimeInfo")
    Observable<BooleanResult> getTimePackageInfo();

    @POST("order/api/notifyOrders")
    Call<StringResult> notifyOrders();

    /**
     * roomAbility and getRoomAbility share one path but differ in method and result type: POST
     * with no parameters versus GET with a mac query.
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
    Observable<StringResult> huaweiPay(@Body HuaweiPayOrder order);

    @POST("messageCode/api/getEmailCaptcha")
    Call<BooleanResult> getEmailCaptcha(@Query("email") String email);

    @POST("register")
    Observable<RegisterResult> registerAsync(@Body UserRequest userRequest);

    /**
     * Same endpoint as registerAsync; this one returns Call, the other Observable.
     */
    @POST("register")
    Call<RegisterResult> register(@Body UserRequest userRequest);

    @POST("registerByEmail")
    Observable<RegisterResult> registerByEmailAsync(@Body UserRequest userRequest);

    @POST("registerByEmail")
    Call<RegisterResult> registerByEmail(@Body UserRequest userRequest);

    @POST("messageCode/api/checkEmail")
    Observable<BooleanResult> checkEmail(@Query("email") String email);

    /**
     * checkEmail and checkMobile send keys named email and mobile, while the SMS captcha methods
     * send phone.
     */
    @POST("messageCode/api/checkMobile")
    Observable<BooleanResult> checkMobile(@Query("mobile") String mobile);

    @POST("messageCode/api/getSmsCaptcha")
    Call<BooleanResult> getSmsCaptcha(@Query("phone") String phone);

    /**
     * login returns the raw body for the caller to parse. loginSync posts the same UserRequest and
     * lets the converter build a LoginResult.
     */
    @POST("login")
    Observable<ResponseBody> login(@Body UserRequest user);

    @POST("login")
    Call<LoginResult> loginSync(@Body UserRequest user);

    /**
     * The gv-prefixed methods use their own room, package, order and invoice paths, and most of
     * them take a mac query value.
     */
    @GET("room/gv/mac/getRoomName")
    Call<BooleanResult> gvGetRoomName(@Query("mac") String mac);

    @POST("user_package/gv/api/getUserPackageInfo")
    Observable<UserPackageInfo> gvGetUserPakgeInfo(@Query("mac") String mac);

    /**
     * gvGetOrderList and getOrderList share the GetOrderListParam body and GetOrderListResult
     * response but hit separate paths.
     */
    @POST("order/gv/api/getOrderList")
    Observable<GetOrderListResult> gvGetOrderList(@Body GetOrderListParam param);

    @GET("order/gv/api/checkOrderStatus")
    Call<StringResult> gvGetOrderStatus(@Query("orderNo") String orderNo);

    @POST("order/gv/api/placeOrder")
    Observable<BooleanResult> gvPlaceOrder(@Body GvPlaceOrderParam param);

    @POST("user_package/gv/api/freeRecord")
    Observable<BooleanResult> gvFreeRecord(@Query("mac") String mac);

    @POST("order/api/getOrderList")
    Observable<GetOrderListResult> getOrderList(@Body GetOrderListParam param);

    /**
     * The Java parameter orderIds is sent under the query key orderSns as a single string.
     */
    @POST("invoice/api/applyInvoice")
    Observable<ApplyInvoiceResult> applyInvoice(@Query("orderSns") String orderIds);

    @POST("invoice/api/applyInvoices")
    Observable<BooleanResult> applyInvoices(@Body InvoiceParam param);

    @POST("invoice/gv/api/applyInvoices")
    Observable<BooleanResult> gvApplyInvoices(@Body InvoiceParam param);

    @POST("invoice/api/submitInvoice")
    Observable<BooleanResult> submitInvoice(@Body SumbitInvoiceParam param);

    @POST("/order/gg_pay")
    Observable<StringResult> googlePay(@Body GooglePayOrder order);

    /**
     * These endpoints use absolute URLs on a separate host and return raw bodies, so each caller
     * parses the content and must close the ResponseBody.
     */
    @GET("http://note.app-host.example/news")
    Observable<ResponseBody> news();

    @GET("http://note.app-host.example/shop")
    Observable<ResponseBody> shopLink();

    @GET("http://note.app-host.example/time_")
    Observable<ResponseBody> time();

    @GET("http://note.app-host.example/user_pk")
    Observable<ResponseBody> userPk();

    @GET("http://note.app-host.example/hw_s")
    Observable<ResponseBody> show_hw();

    @GET("http://note.app-host.example/hw_c")
    Observable<ResponseBody> hw_c();

    @GET("http://note.app-host.example/new_wx")
    Observable<ResponseBody> newWx();

    @GET("http://note.app-host.example/wx_ac")
    Observable<ResponseBody> wxAc();

    /**
     * wxClear is the only one of these absolute-URL endpoints returning Call, so it can be
     * executed synchronously.
     */
    @GET("http://note.app-host.example/wx_clear")
    Call<ResponseBody> wxClear();

    @GET("http://note.app-host.example/getip")
    Observable<ResponseBody> getIp();
}
