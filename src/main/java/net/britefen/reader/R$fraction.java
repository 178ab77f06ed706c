/*
 * Holds keys for fraction resources. Resources.getFraction(id, base, pbase) scales the stored
 * fraction by base, or by pbase for parent-relative values, so 50% with base 800 gives 400.
 */
package net.britefen.reader;

public final class R$fraction {
  public static final int doc_opening_window_ratio=0x7f090000;

  public static final int doc_opening_window_target_margin_ratio=0x7f090001;

  public static final int float_window_animate_scale=0x7f090002;

  public static final int float_window_max_margin_ratio=0x7f090003;

  public static final int float_window_visible_alpha=0x7f090004;

  public static final int menu_visible_alpha=0x7f090005;
}
