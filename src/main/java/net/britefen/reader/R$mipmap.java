/*
 * Holds keys for two mipmap resources, which are loaded as drawables through the usual getters.
 */
package net.britefen.reader;

public final class R$mipmap {
  public static final int ic_launcher=0x7f0e0000;

  public static final int ic_launcher_round=0x7f0e0001;
}
