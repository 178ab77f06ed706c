/*
 * Holds keys for integer resources; Resources.getInteger returns the stored value, not the key.
 */
package net.britefen.reader;

public final class R$integer {
  public static final int default_base_dir_index=0x7f0b0006;

  public static final int float_window_fade_duration=0x7f0b0009;

  public static final int menu_fade_duration=0x7f0b000d;
}
