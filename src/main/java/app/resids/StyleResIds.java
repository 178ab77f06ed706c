/*
 * Holds five style ids as compile-time int constants, which are copied into each using class when
 * it is compiled.
 */
package app.resids;

/**
 * 样式资源类型的资源ID
 */
public final class StyleResIds {
    public static final int RDialog = 2131886339;
    public final static int AppButton = 2131886088;
    public final static int CheckBoxTheme = 2131886310;
    public final static int AppTextView = 2131886089;
    public final static int UserButton = 2131886646;
}
