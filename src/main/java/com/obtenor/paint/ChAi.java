/*
 * Loads the native chai library on non-x86 devices and declares two native calls.
 */
package com.obtenor.paint;

public class ChAi {
  static {
    if (!PaintView.X86) {
      System.loadLibrary("chai");
    }
  }

  public static native int init();
  public static native long[] split(long base_ai, int frame_num);
}
