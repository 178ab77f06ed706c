package com.obtenor.paint.gson.note;

/** What a pen double click, the pen's second button or a multi-finger tap does. */
public final class DoubleClickAction {
    public static final int NONE = 0;
    public static final int SELECTION = 1;
}
