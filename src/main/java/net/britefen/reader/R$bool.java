/*
 * Holds the lookup key for one boolean resource; Resources.getBoolean returns the actual flag, not
 * this number.
 */
package net.britefen.reader;

public final class R$bool {
  public static final int is_draw_mind_card_insert_hint=0x7f050003;
}
