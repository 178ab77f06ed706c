/*
 * Mirrors color resource IDs from the app's generated R.color class under identical names; each
 * field holds an ID to resolve through resources, not a color value. Fields are sorted by name.
 */
package app.resids;

import net.britefen.reader.R;

public final class ColorRes {
    public static final int backgroundColor = R.color.backgroundColor;
    public static final int base_background_color = R.color.base_background_color;
    public static final int blue = R.color.blue;
    public static final int colorAccent = R.color.colorAccent;
    public static final int colorControlHightlight = R.color.colorControlHightlight;
    public static final int colorPrimary = R.color.colorPrimary;
    public static final int colorPrimaryDark = R.color.colorPrimaryDark;
    public static final int cyanBlue = R.color.cyanBlue;
    public static final int editTextBackground = R.color.editTextBackground;
    public static final int green = R.color.green;
    public static final int ovalBtnBackground = R.color.ovalBtnBackground;
    public static final int page_background = R.color.page_background;
    public static final int purple = R.color.purple;
    public static final int red = R.color.red;
    public static final int select_color = R.color.select_color;
    public static final int textColor = R.color.textColor;
    public static final int textColorPrimaryDark = R.color.textColorPrimaryDark;
    /**
     * text_color and textColor are distinct entries that differ only in naming style, so pick by
     * exact name.
     */
    public static final int text_color = R.color.text_color;
    /**
     * Per-state text colors for user buttons; the matching user_button_text_color itself is
     * declared in DrawableRes under R.drawable, not here.
     */
    public static final int user_button_text_color_disabled = R.color.user_button_text_color_disabled;
    public static final int user_button_text_color_normal = R.color.user_button_text_color_normal;
    public static final int user_button_text_color_pressed = R.color.user_button_text_color_pressed;
    public static final int user_info_text_color = R.color.user_info_text_color;
    public static final int versionCodeColor = R.color.versionCodeColor;
    /**
     * Paired with video_icon_color_disabled, so enabled and disabled states use separate
     * resources.
     */
    public static final int video_icon_color = R.color.video_icon_color;
    public static final int video_icon_color_disabled = R.color.video_icon_color_disabled;
    public static final int white = R.color.white;
    public static final int yellow = R.color.yellow;
}
