/*
 * Gson data holder for pages being copied: a count, the note type as a NoteInfo.NoteType ordinal,
 * page storage entries and two path strings. getPages returns the stored list itself, so callers
 * that modify it change this object.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.gson.user.PageStorageInfo;

import java.util.ArrayList;
import java.util.List;

public class CopyPageInfo {

    private int count = 0;
    /**
     * Stored as an ordinal, so reordering NoteType would change what saved values mean.
     */
    private int noteType = NoteInfo.NoteType.infinite.ordinal();
    private List<PageStorageInfo> pages = new ArrayList<>();
    private String notePath = "";
    private String resPath = "";

    public CopyPageInfo() {

    }

    public int getCount() {
        return count;
    }

    public String getNotePath() {
        return notePath;
    }

    public int getNoteType() {
        return noteType;
    }

    public List<PageStorageInfo> getPages() {
        return pages;
    }

    public String getResPath() {
        return resPath;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNotePath(String notePath) {
        this.notePath = notePath;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public void setPages(List<PageStorageInfo> pages) {
        this.pages = pages;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }
}
