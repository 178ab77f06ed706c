/*
 * Mirrors each animation resource ID from the app's generated R.anim class into a constant of the
 * same name, giving one place to look up these IDs.
 */
package app.resids;

import net.britefen.reader.R;

public final class AnimRes {
    public static final int dialog_hide = R.anim.dialog_hide;
    public static final int dialog_show = R.anim.dialog_show;
    /**
     * fragment_out has no direction, unlike the eight slide fields that follow.
     */
    public static final int fragment_out = R.anim.fragment_out;
    /**
     * The fragment slide fields cover all four edges, bottom, left, right and top, each with an in
     * and an out.
     */
    public static final int fragment_slide_in_from_bottom = R.anim.fragment_slide_in_from_bottom;
    public static final int fragment_slide_in_from_left = R.anim.fragment_slide_in_from_left;
    public static final int fragment_slide_in_from_right = R.anim.fragment_slide_in_from_right;
    public static final int fragment_slide_in_from_top = R.anim.fragment_slide_in_from_top;
    public static final int fragment_slide_out_to_bottom = R.anim.fragment_slide_out_to_bottom;
    public static final int fragment_slide_out_to_left = R.anim.fragment_slide_out_to_left;
    public static final int fragment_slide_out_to_right = R.anim.fragment_slide_out_to_right;
    public static final int fragment_slide_out_to_top = R.anim.fragment_slide_out_to_top;
    public static final int hide = R.anim.hide;
    public static final int show = R.anim.show;
    /**
     * View slides exist only for the top edge.
     */
    public static final int view_slide_in_from_top = R.anim.view_slide_in_from_top;
    public static final int view_slide_out_to_top = R.anim.view_slide_out_to_top;
}
