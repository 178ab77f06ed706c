/*
 * Lists attribute resource IDs as fixed integer literals instead of reading them from the
 * generated R class.
 */
package app.resids;

public final class AttrRes {
    public static final int audioBackgroundColors = 2130903040;
    public static final int conference_configuration = 2130903042;
    public static final int convert_progress_gradient = 2130903043;
    public static final int userColors = 2130903044;
}
