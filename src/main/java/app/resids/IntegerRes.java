/*
 * Mirrors four integer resource IDs from the generated R.integer class; each field is an ID that
 * must be resolved through resources to get the integer.
 */
package app.resids;

import net.britefen.reader.R;

public final class IntegerRes {
    public static final int max_password_length = R.integer.max_password_length;
    public static final int ripple_anim_duration = R.integer.ripple_anim_duration;
    public static final int subject_fragment_anim_duration = R.integer.subject_fragment_anim_duration;
    public static final int view_anim_duration = R.integer.view_anim_duration;
}
