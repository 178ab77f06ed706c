/*
 * Mirrors drawable resource IDs from the app's generated R.drawable class under identical names,
 * sorted by name. Many entries come in families that share a base name with _normal and _pressed
 * suffixes, or pair open and close icons, so a new state needs both a resource and a field here.
 */
package app.resids;

import net.britefen.reader.R;

public final class DrawableRes {
    /**
     * base_bg, button_bg and icon_bg each come as a base entry plus _normal and _pressed variants.
     */
    public static final int base_bg = R.drawable.base_bg;
    public static final int base_bg_normal = R.drawable.base_bg_normal;
    public static final int base_bg_pressed = R.drawable.base_bg_pressed;
    public static final int button_bg = R.drawable.button_bg;
    public static final int button_bg_normal = R.drawable.button_bg_normal;
    public static final int button_bg_pressed = R.drawable.button_bg_pressed;
    public static final int drawable_round_edge = R.drawable.drawable_round_edge;
    /**
     * gv_avatar_bg and gv_avatar_fg share the gv_ prefix with IDs in IdRes and a layout in
     * LayoutRes.
     */
    public static final int gv_avatar_bg = R.drawable.gv_avatar_bg;
    public static final int gv_avatar_fg = R.drawable.gv_avatar_fg;
    public static final int ic_audio_normal = R.drawable.ic_audio_normal;
    /**
     * Camera, mic and speaker each have an ic_close_ field here and a matching ic_open_ field
     * further down, since sorting by name splits the pairs.
     */
    public static final int ic_close_camera = R.drawable.ic_close_camera;
    public static final int ic_close_mic = R.drawable.ic_close_mic;
    public static final int ic_close_speaker = R.drawable.ic_close_speaker;
    public static final int ic_export_image = R.drawable.ic_export_image;
    public static final int ic_focus_circle = R.drawable.ic_focus_circle;
    public static final int ic_gif_play = R.drawable.ic_gif_play;
    public static final int ic_kick_out = R.drawable.ic_kick_out;
    public static final int ic_maximize = R.drawable.ic_maximize;
    public static final int ic_note_encrypted = R.drawable.ic_note_encrypted;
    public static final int ic_office_pen = R.drawable.ic_office_pen;
    public static final int ic_open_camera = R.drawable.ic_open_camera;
    public static final int ic_open_mic = R.drawable.ic_open_mic;
    public static final int ic_open_speaker = R.drawable.ic_open_speaker;
    /**
     * Page controls: full screen and shrink, next and previous.
     */
    public static final int ic_page_full_screen = R.drawable.ic_page_full_screen;
    public static final int ic_page_next = R.drawable.ic_page_next;
    public static final int ic_page_previous = R.drawable.ic_page_previous;
    public static final int ic_page_shrink = R.drawable.ic_page_shrink;
    public static final int ic_pen2 = R.drawable.ic_pen2;
    public static final int ic_recorder = R.drawable.ic_recorder;
    public static final int ic_reducing = R.drawable.ic_reducing;
    public static final int ic_select_brush = R.drawable.ic_select_brush;
    public static final int ic_select_left = R.drawable.ic_select_left;
    public static final int ic_select_right = R.drawable.ic_select_right;
    public static final int ic_text_scaling = R.drawable.ic_text_scaling;
    public static final int ic_text_width = R.drawable.ic_text_width;
    public static final int ic_we_chat = R.drawable.ic_we_chat;
    public static final int icon_bg = R.drawable.icon_bg;
    public static final int icon_bg_normal = R.drawable.icon_bg_normal;
    public static final int icon_bg_pressed = R.drawable.icon_bg_pressed;
    /**
     * Microphone state icons use different stems, microphone_disable and microphone_state_enable,
     * so neither name can be built from the other by a suffix.
     */
    public static final int microphone_disable = R.drawable.microphone_disable;
    public static final int microphone_state_enable = R.drawable.microphone_state_enable;
    public static final int office_loading = R.drawable.office_loading;
    /**
     * paste stands alone, apart from the selected_paste family below.
     */
    public static final int paste = R.drawable.paste;
    /**
     * selected_delete, selected_paste, selected_to_bottom and selected_to_top each follow the
     * base, _normal, _pressed pattern; selected_point has no variants.
     */
    public static final int selected_delete = R.drawable.selected_delete;
    public static final int selected_delete_normal = R.drawable.selected_delete_normal;
    public static final int selected_delete_pressed = R.drawable.selected_delete_pressed;
    public static final int selected_paste = R.drawable.selected_paste;
    public static final int selected_paste_normal = R.drawable.selected_paste_normal;
    public static final int selected_paste_pressed = R.drawable.selected_paste_pressed;
    public static final int selected_point = R.drawable.selected_point;
    public static final int selected_to_bottom = R.drawable.selected_to_bottom;
    public static final int selected_to_bottom_normal = R.drawable.selected_to_bottom_normal;
    public static final int selected_to_bottom_pressed = R.drawable.selected_to_bottom_pressed;
    public static final int selected_to_top = R.drawable.selected_to_top;
    public static final int selected_to_top_normal = R.drawable.selected_to_top_normal;
    public static final int selected_to_top_pressed = R.drawable.selected_to_top_pressed;
    /**
     * user_button_bg has _disabled and _pressed variants but no _normal one, unlike the other
     * button families.
     */
    public static final int user_button_bg = R.drawable.user_button_bg;
    public static final int user_button_bg_disabled = R.drawable.user_button_bg_disabled;
    public static final int user_button_bg_pressed = R.drawable.user_button_bg_pressed;
    /**
     * Declared under R.drawable though its name reads as a color; its per-state colors live in
     * ColorRes.
     */
    public static final int user_button_text_color = R.drawable.user_button_text_color;
    public static final int user_settings_background = R.drawable.user_settings_background;
}
