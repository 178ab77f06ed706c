/*
 * Mirrors view ID resources from the app's generated R.id class under identical names, sorted by
 * name. Several names also appear in LayoutRes, such as about_me, order_list, register_by_email
 * and register_by_wechat; those fields read R.layout, these read R.id, so the two are not
 * interchangeable.
 */
package app.resids;

import net.britefen.reader.R;

public final class IdRes {
    public static final int about_me = R.id.about_me;
    public static final int account = R.id.account;
    public static final int active = R.id.active;
    public static final int active_layout = R.id.active_layout;
    public static final int app_name = R.id.app_name;
    /**
     * back, cancel and confirm are plain action names; confirm differs from confirm_password,
     * register_confirm and LayoutRes.apply_invoice_confirm.
     */
    public static final int back = R.id.back;
    public static final int bind_wechat = R.id.bind_wechat;
    public static final int cancel = R.id.cancel;
    /**
     * Three captcha-related IDs: captcha, get_captcha further down and register_captcha; each is
     * its own entry.
     */
    public static final int captcha = R.id.captcha;
    public static final int card = R.id.card;
    public static final int confirm = R.id.confirm;
    public static final int confirm_password = R.id.confirm_password;
    public static final int consignee = R.id.consignee;
    public static final int create = R.id.create;
    public static final int description = R.id.description;
    /**
     * The et_ prefix groups key, meeting number and password fields; et_password is distinct from
     * password, new_password, confirm_password, register_password and room_password.
     */
    public static final int et_key = R.id.et_key;
    public static final int et_meeting_number = R.id.et_meeting_number;
    public static final int et_password = R.id.et_password;
    public static final int forgot_password = R.id.forgot_password;
    public static final int get_captcha = R.id.get_captcha;
    /**
     * gv_avatar_image and gv_user_text share the gv_ prefix with DrawableRes avatar drawables and
     * LayoutRes.gv_user_avatar_layout.
     */
    public static final int gv_avatar_image = R.id.gv_avatar_image;
    public static final int gv_user_text = R.id.gv_user_text;
    public static final int info = R.id.info;
    /**
     * The invoice_ IDs sit together only because of name order; this file groups nothing by
     * screen.
     */
    public static final int invoice_info = R.id.invoice_info;
    public static final int invoice_status = R.id.invoice_status;
    public static final int invoice_title = R.id.invoice_title;
    public static final int item_avatar = R.id.item_avatar;
    public static final int item_video = R.id.item_video;
    public static final int item_video_parent = R.id.item_video_parent;
    /**
     * The iv_ IDs cover kick out, maximize, mic, reducing, speaker and video; their names match
     * ic_ icons in DrawableRes such as ic_kick_out and ic_maximize.
     */
    public static final int iv_kick_out = R.id.iv_kick_out;
    public static final int iv_maximize = R.id.iv_maximize;
    public static final int iv_mic = R.id.iv_mic;
    public static final int iv_reducing = R.id.iv_reducing;
    public static final int iv_speaker = R.id.iv_speaker;
    public static final int iv_video = R.id.iv_video;
    public static final int join = R.id.join;
    public static final int label_account = R.id.label_account;
    public static final int local_purchase = R.id.local_purchase;
    public static final int local_wechat = R.id.local_wechat;
    public static final int local_wechat_text = R.id.local_wechat_text;
    public static final int login_in = R.id.login_in;
    public static final int login_wechat = R.id.login_wechat;
    public static final int logout = R.id.logout;
    public static final int mobile = R.id.mobile;
    /**
     * month_package, my_package, package_layout, package_name, purchase_package and time_package
     * all mention package but are scattered by sort order.
     */
    public static final int month_package = R.id.month_package;
    public static final int my_orders = R.id.my_orders;
    public static final int my_package = R.id.my_package;
    public static final int name = R.id.name;
    public static final int never = R.id.never;
    public static final int new_password = R.id.new_password;
    public static final int order_list = R.id.order_list;
    public static final int order_sn = R.id.order_sn;
    public static final int other_wechat_qr = R.id.other_wechat_qr;
    public static final int package_layout = R.id.package_layout;
    public static final int package_name = R.id.package_name;
    public static final int paid_date = R.id.paid_date;
    public static final int password = R.id.password;
    public static final int pay_wechat_local = R.id.pay_wechat_local;
    public static final int price = R.id.price;
    public static final int price_layout = R.id.price_layout;
    public static final int purchase_package = R.id.purchase_package;
    public static final int quit_meeting = R.id.quit_meeting;
    public static final int register = R.id.register;
    public static final int register_by_email = R.id.register_by_email;
    /**
     * register_by_moblle is spelled this way in R.id, while LayoutRes has register_by_mobile; each
     * must be referenced by its exact name.
     */
    public static final int register_by_moblle = R.id.register_by_moblle;
    public static final int register_by_wechat = R.id.register_by_wechat;
    public static final int register_captcha = R.id.register_captcha;
    public static final int register_confirm = R.id.register_confirm;
    public static final int register_email = R.id.register_email;
    public static final int register_mobile = R.id.register_mobile;
    public static final int register_password = R.id.register_password;
    /**
     * room_id, room_info_layout and room_password share the room_ prefix; room_info is a layout in
     * LayoutRes, while room_info_layout here is an ID.
     */
    public static final int room_id = R.id.room_id;
    public static final int room_info_layout = R.id.room_info_layout;
    public static final int room_password = R.id.room_password;
    public static final int rtc_video_view = R.id.rtc_video_view;
    public static final int scan_hint = R.id.scan_hint;
    public static final int scan_text = R.id.scan_text;
    public static final int shipping_address = R.id.shipping_address;
    public static final int spin_kit = R.id.spin_kit;
    public static final int subject_content = R.id.subject_content;
    public static final int tax_number = R.id.tax_number;
    public static final int time_package = R.id.time_package;
    public static final int title = R.id.title;
    public static final int tools = R.id.tools;
    /**
     * tv_version is the only tv_ ID.
     */
    public static final int tv_version = R.id.tv_version;
    /**
     * upgrade and upgrade_pro are separate entries; one name being a prefix of the other does not
     * link them.
     */
    public static final int upgrade = R.id.upgrade;
    public static final int upgrade_pro = R.id.upgrade_pro;
    public static final int user_name = R.id.user_name;
    public static final int wechat_qr = R.id.wechat_qr;
}
