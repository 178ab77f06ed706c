/*
 * Holds the lookup key for one array resource, read through a Resources array getter.
 */
package net.britefen.reader;

public final class R$array {
  public static final int base_dir=0x7f030001;
}
