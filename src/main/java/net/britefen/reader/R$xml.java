/*
 * Holds keys for two XML resources; Resources.getXml returns a parser over each.
 */
package net.britefen.reader;

public final class R$xml {
  public static final int file_paths=0x7f140000;

  public static final int network_security_config=0x7f140001;
}
