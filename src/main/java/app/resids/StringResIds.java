/*
 * Holds named int constants for string resources as public static final fields in a final class
 * with no methods, so callers read them directly, as in StringResIds.login_failed, and nothing has
 * to be set up or called first. Each value is a compile-time constant, so the compiler copies the
 * number into every class that uses it; if a value here changes, those classes must be recompiled
 * or they keep the old number. The values span 2131820571 (ability_only_paint) to 2131820973
 * (yuan) and are not declared in numeric order.
 */
package app.resids;

/**
 * 字符串资源类型的资源ID
 */
public final class StringResIds {

    /**
     * Values in this group are not consecutive: cancel_login is 2131820617 while login_failed is
     * 2131820786. Code must not step from one id to another by arithmetic.
     */
    public static final int cancel_login = 2131820617;//取消登录
    public static final int login_failed = 2131820786;//登录失败
    public static final int login_success = 2131820788;//登录成功
    public static final int refuse_login = 2131820890;//拒绝登录
    public static final int scan_qr_for_wechat_login = 2131820902;//使用微信扫一扫登录
    /**
     * Numbers here do not follow declaration order: register_failed is 2131820891 and
     * resgiter_success is 2131820897, while send_captcha_failed at 2131820909 sits far above
     * invalid_captcha at 2131820768.
     */
    public static final int register_failed = 2131820891;//注册失败
    public static final int resgiter_success = 2131820897;//注册成功
    public static final int send_captcha_failed = 2131820909;//发送验证码失败
    public static final int invalid_captcha = 2131820768;//验证码不正确
    public static final int email_cannot_be_empty = 2131820702;//邮箱不能为空
    /**
     * The ids from here to account_is_wrong_format carry no inline note. email,
     * email_cannot_be_empty and email_exist are 2131820701, 2131820702 and 2131820703, so they are
     * consecutive even though they are declared apart.
     */
    public static final int login = 2131820785;
    public static final int register_selection_title = 2131820892;
    public static final int email = 2131820701;
    public static final int password_do_not_match = 2131820868;
    public static final int captcha = 2131820619;
    public static final int get_captcha = 2131820725;
    public static final int shipping_address = 2131820919;
    public static final int shipping_mobile = 2131820920;
    public static final int resgiter = 2131820896;
    public static final int email_exist = 2131820703;
    public static final int mobile_exist = 2131820799;
    public static final int account_is_wrong_format = 2131820573;
    /**
     * cancel at 2131820616 and cancel_login at 2131820617 are adjacent but distinct. Both are
     * plain ints, so the compiler cannot catch one being passed where the other was meant.
     */
    public static final int no_user_package = 2131820853;//没有任何套餐
    public static final int no_title = 2131820852;
    public static final int cancel = 2131820616;
    /**
     * set_meeting_numer_hint at 2131820913 sits one below set_meeting_password_hint at 2131820914,
     * ordered by name rather than by the line order here.
     */
    public static final int reconnecting = 2131820889;//正在重新连接
    public static final int quit_meeting = 2131820886;//退出会议
    public static final int new_password = 2131820850;//新密码
    public static final int cannot_be_empty = 2131820618;//不能为空
    public static final int mobile = 2131820798;//手机
    public static final int forget_password = 2131820723;//忘记密码
    public static final int remtoe_bad_network = 2131820893;//对方网络不好
    public static final int create_meeting = 2131820663;//创建会议
    public static final int start_meeting = 2131820925;//开始会议
    public static final int set_meeting_password_hint = 2131820914;//设置会议密码
    public static final int set_meeting_numer_hint = 2131820913;//设置会议号码
    public static final int join_meeting = 2131820774;//加入会议
    public static final int local_bad_network = 2131820781;//本地网络不好
    public static final int password = 2131820867;//密码
    /**
     * applied_invoice 2131820583, apply_invoice 2131820584, apply_invoice_success 2131820585 and
     * applying_invoice 2131820586 form an unbroken run of four, although apply_invoice_success is
     * declared much further down.
     */
    public static final int invoice_title = 2131820769;//发票抬头
    public static final int tax_number = 2131820929;//税号
    public static final int confirm_invoice_info = 2131820654;//确认发票信息
    public static final int apply_invoice = 2131820584;//申请发票
    public static final int applying_invoice = 2131820586;//申请中的发票
    public static final int applied_invoice = 2131820583;//已开的发票
    public static final int order_sn = 2131820864;//订单号:
    public static final int logout = 2131820789;//退出登录
    public static final int gv_local_purchase = 2131820735;//本地购买
    public static final int free = 2131820724;//免费
    /**
     * confirm and confirm_again are 2131820652 and 2131820653, and confirm_invoice_info sits just
     * above them at 2131820654.
     */
    public static final int confirm = 2131820652;//确定
    public static final int confirm_again = 2131820653;//再确定一次
    public static final int minute = 2131820797;//分钟
    public static final int wechat = 2131820969;//微信
    /**
     * The numbers follow the names, not the line order: bind_wechat is 2131820589,
     * bind_wechat_failed is 2131820590 and bind_wechat_success is 2131820591.
     */
    public static final int bind_wechat = 2131820589;//绑定微信
    public static final int bind_wechat_success = 2131820591;//绑定微信成功
    public static final int bind_wechat_failed = 2131820590;//绑定微信失败
    public static final int scan_qr_for_wechat_pay = 2131820903;//微信扫码支付
    public static final int cloud_space_full = 2131820633;//云空间已满
    /**
     * The join ids are declared as no_room, wrong_password, too_much, but they are numbered
     * 2131820775, 2131820777 and 2131820776, with join_meeting at 2131820774 just below them.
     */
    public static final int max_meeting_member = 2131820793;//会议人数已满
    public static final int join_room_no_room = 2131820775;//会议房间不存在
    public static final int join_room_wrong_password = 2131820777;//会议密码错误
    public static final int join_room_too_much = 2131820776;//会议人数太多
    public static final int duplicate = 2131820700;
    public static final int conflict_hint = 2131820655;
    public static final int too_many_user = 2131820933;
    public static final int download_many_requests = 2131820698;
    public static final int copy_dump = 2131820662;
    public static final int note_hint = 2131820855;
    /**
     * agora_app_id is declared among the string ids. The field itself stores only 2131820574, not
     * the app id.
     */
    public static final int agora_app_id = 2131820574;//声网APP—ID
    public static final int hint_cut_sticker = 2131820738;
    /**
     * hint_cut_sticker 2131820738, hint_input_account 2131820739 and hint_input_password
     * 2131820740 are consecutive.
     */
    public static final int hint_input_account = 2131820739;//输入账号
    public static final int hint_input_password = 2131820740;//输入密码
    public static final int mobile_or_email = 2131820801;//邮箱或手机
    public static final int fast_note = 2131820722;//快速笔记
    public static final int buy_now = 2131820614;//立即购买
    public static final int my_orders = 2131820838;//我的订单
    public static final int network_error = 2131820843;//网络错误
    public static final int layer_hide = 2131820779;//隐藏图层
    /**
     * The scan-page ids are not one block: scan_text_info 2131820904, scan_this_page_done
     * 2131820905 and scanning_this_page 2131820906 are adjacent, but start_scan_this_page is
     * 2131820926.
     */
    public static final int scanning_this_page = 2131820906;//正在扫描此页
    public static final int start_scan_this_page = 2131820926;
    public static final int scan_this_page_done = 2131820905;
    public static final int scan_text_info = 2131820904;
    public static final int back = 2131820587;
    public static final int note_name = 2131820856;
    public static final int upgrade = 2131820935;
    public static final int upgrade_pro = 2131820936;
    public static final int password_text = 2131820870;
    public static final int time_package_remain = 2131820931;
    public static final int expiration_date = 2131820707;
    public static final int pay_done = 2131820876;
    public static final int apply_invoice_success = 2131820585;
    /**
     * The gv_ ids are declared in three separate places, yet together they fill 2131820726 through
     * 2131820736 with no gaps. gv_active is the lowest and gv_start_date the highest.
     */
    public static final int gv_expiration_date = 2131820733;
    public static final int gv_start_date = 2131820736;
    public static final int gv_active_hint = 2131820729;
    public static final int gv_active_success = 2131820732;
    public static final int gv_active_invalid_sn = 2131820730;
    public static final int paid_date = 2131820866;
    public static final int user_no_order = 2131820968;
    public static final int password_limit = 2131820869;
    /**
     * network_error, network_unavailable and network_unavailable_for_join are 2131820843,
     * 2131820844 and 2131820845, although the last is declared further down.
     */
    public static final int network_unavailable = 2131820844;
    public static final int server_error = 2131820912;
    public static final int send_failed = 2131820910;
    public static final int send_success = 2131820911;
    public static final int error_get_package_info = 2131820705;
    public static final int price = 2131820882;
    public static final int desciption = 2131820666;
    public static final int reset_password_done = 2131820894;
    public static final int reset_password_failed = 2131820895;
    public static final int yuan = 2131820973;
    public static final int month_package_expiration_date = 2131820802;
    public static final int gv_free_3_month = 2131820734;
    /**
     * These are declared as login, bind, pay but numbered 2131820783, 2131820782 and 2131820784.
     */
    public static final int local_wechat_login = 2131820783;
    public static final int local_wechat_bind = 2131820782;
    public static final int local_wechat_pay = 2131820784;
    public static final int can_not_find_link_target = 2131820615;
    public static final int pro_detail_text = 2131820885;
    public static final int wx_app_is_not_installed = 2131820972;
    /**
     * The failed_ ids form an unbroken run from failed_login_by_wechat at 2131820716 to
     * failed_to_reconnect_room at 2131820721.
     */
    public static final int failed_login_by_wechat = 2131820716;
    public static final int ability_only_paint = 2131820571;
    public static final int failed_to_reconnect_room = 2131820721;
    public static final int failed_to_join_room = 2131820720;
    public static final int failed_to_create_room = 2131820717;
    public static final int failed_to_get_wechat_pay_info = 2131820719;
    public static final int failed_to_get_mac =  2131820718;
    public static final int network_unavailable_for_join =  2131820845;
    public static final int layer = 2131820778;
    public static final int user_login = 2131820966;
    public static final int user_logout = 2131820967;
    public static final int gv_active_sn_or_mac_error = 2131820731;
    public static final int unpurchased = 2131820934;
    public static final int gv_active_alread_used = 2131820727;
    public static final int gv_active = 2131820726;
    public static final int never_scan_for_this = 2131820847;
    public static final int disable_scale_hint =  2131820667;
    public static final int gv_active_error = 2131820728;
    public static final int save_error_read_only = 2131820899;
    public static final int scan_done = 2131820900;
    public static final int pdf_merge_hint = 2131820877;
    public static final int scan_ocr_hint = 2131820901;
    /**
     * From about_me down to room_text, the names are in alphabetical order and the values rise
     * steadily, from 2131820572 to 2131820898.
     */
    public static final int about_me = 2131820572;
    public static final int be_kicked_out = 2131820588;
    public static final int consignee = 2131820656;
    public static final int email_is_not_exit = 2131820704;
    public static final int login_huawei_drive = 2131820787;
    public static final int meeting_package = 2131820794;
    public static final int mobile_is_not_eixst = 2131820800;
    public static final int my_packages = 2131820839;
    public static final int next_step = 2131820851;
    public static final int package_name = 2131820865;
    public static final int room_text = 2131820898;
}
