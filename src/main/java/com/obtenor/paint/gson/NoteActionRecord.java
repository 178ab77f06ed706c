package com.obtenor.paint.gson;

/** One note change waiting for cloud sync. */
public class NoteActionRecord {
    public static final String ADD = "add";
    public static final String DELETE = "delete";

    public String action;
    public String actionNote;
}
