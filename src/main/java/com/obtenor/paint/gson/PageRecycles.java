/*
 * Stores a NoteInfo and a list of page entries, each a page id with its original index; the
 * constructor creates that NoteInfo, which generates its own new id.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;

public class PageRecycles{
    public NoteInfo noteInfo;
    public static class PageRecycle {
        public String id;
        public int originalIndex;
        public PageRecycle(String id, int originalIndex) {
            this.id = id;
            this.originalIndex = originalIndex;
        }
    }

    public ArrayList<PageRecycle> recycles = new ArrayList<>();

    public PageRecycles() {
        noteInfo = new NoteInfo();
    }
}
