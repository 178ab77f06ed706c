/*
 * Holds the key for one style resource, which Context.setTheme can apply before views are
 * inflated.
 */
package net.britefen.reader;

public final class R$style {

  public static final int Theme_reader=0x7f120205;
}
