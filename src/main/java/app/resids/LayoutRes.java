/*
 * Mirrors layout resource IDs from the app's generated R.layout class under identical names,
 * sorted by name; each value is an ID for inflating a layout, not a view. Names overlapping IdRes,
 * such as about_me, order_list and register_by_email, come from R.layout here and must not be
 * swapped with the R.id fields.
 */
package app.resids;

import net.britefen.reader.R;

public final class LayoutRes {
    public static final int about_me = R.layout.about_me;
    public static final int apply_invoice = R.layout.apply_invoice;
    public static final int apply_invoice_confirm = R.layout.apply_invoice_confirm;
    public static final int base_package_list = R.layout.base_package_list;
    public static final int create_meeting = R.layout.create_meeting;
    public static final int forgot_password_captcha = R.layout.forgot_password_captcha;
    public static final int full_user_tracks_view = R.layout.full_user_tracks_view;
    /**
     * gv_pay_order and pay_order are separate layouts; the gv_ prefix also appears on
     * gv_user_avatar_layout.
     */
    public static final int gv_pay_order = R.layout.gv_pay_order;
    public static final int gv_user_avatar_layout = R.layout.gv_user_avatar_layout;
    public static final int join_meeting = R.layout.join_meeting;
    public static final int loading = R.layout.loading;
    public static final int login_by_wechat = R.layout.login_by_wechat;
    /**
     * login_selection pairs by name with register_selection below; both sit beside by_ variants
     * such as register_by_email.
     */
    public static final int login_selection = R.layout.login_selection;
    public static final int order_info_item = R.layout.order_info_item;
    public static final int order_list = R.layout.order_list;
    public static final int package_info_item = R.layout.package_info_item;
    public static final int pay_order = R.layout.pay_order;
    public static final int pay_pro = R.layout.pay_pro;
    public static final int pro_detail = R.layout.pro_detail;
    /**
     * reconnect_dialog is the only layout with a _dialog suffix.
     */
    public static final int reconnect_dialog = R.layout.reconnect_dialog;
    public static final int register_by_email = R.layout.register_by_email;
    public static final int register_by_mobile = R.layout.register_by_mobile;
    public static final int register_by_wechat = R.layout.register_by_wechat;
    public static final int register_selection = R.layout.register_selection;
    public static final int reset_password = R.layout.reset_password;
    public static final int room_info = R.layout.room_info;
    public static final int scan_ocr = R.layout.scan_ocr;
    public static final int user_content_layout = R.layout.user_content_layout;
    public static final int user_list_layout = R.layout.user_list_layout;
    /**
     * user_logged_in and user_not_logged_in are two separate layouts among the user_ entries.
     */
    public static final int user_logged_in = R.layout.user_logged_in;
    public static final int user_not_logged_in = R.layout.user_not_logged_in;
    public static final int user_package_info = R.layout.user_package_info;
    /**
     * user_tracks_view has a sibling, full_user_tracks_view, near the top of the list.
     */
    public static final int user_tracks_view = R.layout.user_tracks_view;
}
