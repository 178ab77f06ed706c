package com.obtenor.paint.gson;

/** One note change waiting for cloud sync. */
public class NoteActionRecord {
    public String action;
}
