/*
 * Holds integer keys for color resources. Each key is passed to a color getter on Resources or
 * Context, which returns the color for the current configuration and theme, so one key can load
 * different colors.
 */
package net.britefen.reader;

public final class R$color {
  public static final int black=0x7f060023;

  public static final int page_background=0x7f0600d7;

  public static final int purple_200=0x7f0600e1;

  public static final int purple_500=0x7f0600e2;

  public static final int purple_700=0x7f0600e3;

  public static final int select_color=0x7f0600ec;

  public static final int teal_200=0x7f0600f3;

  public static final int teal_700=0x7f0600f4;

  public static final int white=0x7f060108;

  public static final int white_fc=0x7f060109;
}
