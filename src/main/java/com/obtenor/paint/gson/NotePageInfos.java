/*
 * Collects a note id and every page's PageInfo and stores them as pageids.json in a given
 * directory. loadPageInfos reads that file, noteToPageInfos builds a fresh set by opening the note
 * through NoteStore, writePageInfos saves one, and findPageInfo looks up a page by its id.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.note.NoteSession;

import app.ocr.NoteStore;

public class NotePageInfos {
    public static String pageInfosName = "pageids.json";

    private String id = "";
    private List<PageInfo> infos = new ArrayList<>();

    /**
     * The result is made absolute, so a relative dir resolves against the process working
     * directory.
     */
    public static String getPageInfosPath(String dir) {
        File f = new File(dir + "/" + pageInfosName);
        return f.getAbsolutePath();
    }

    /**
     * Returns null when the file is missing, when parsing yields nothing of this type, or on any
     * exception, which is logged.
     */
    public static NotePageInfos loadPageInfos(String dir) {
        String path = getPageInfosPath(dir);
        if(new File(path).exists() == false) return null;

        try {
            String s = Utils.readFromFile(path);
            Object obj = Utils.stringToGson(s, NotePageInfos.class);
            if (obj == null || !(obj instanceof NotePageInfos)) return null;

            return (NotePageInfos) obj;
        } catch (Exception e) {
            XLog.errorCurrent(e);
        }
        return null;
    }

    /**
     * Opens the note and collects every page's info. Pages whose info is not loaded are first
     * pointed at their default file in the resource directory and loaded. Any exception stops the
     * loop, is logged, and null is returned.
     */
    public static NotePageInfos noteToPageInfos(PanelManager pm, String notePath) {
        NotePageInfos infos = new NotePageInfos();

        try {
            NoteSession session = NoteStore.openNoteInternal(pm, notePath, "", false);
            // The id and the directory come from the session's NoteInfo, not from any existing
            // pageids.json.
            infos.id = session.noteInfo.id;

            String dir = session.noteInfo.getResWithDir();
            for(Page p : session.pages) {
                PageInfo info = p.getInfo();
                if(!p.isInfoLoaded()) {
                    p.setFilePath(Page.pagePath(dir, p.getPageId()));
                    p.loadFromDefaultPath();

                    // Read again after loading, so the collected entry is the one the page holds
                    // after loadFromDefaultPath.
                    info = p.getInfo();
                }
                infos.infos.add(info);
            }
        }catch (Exception ex) {
            XLog.errorCurrent(ex);
            return null;
        }

        return infos;
    }

    /**
     * Creates missing parent directories first; serialization and write errors are swallowed, so
     * the caller gets no sign that the file was not written.
     */
    public static void writePageInfos(String dir, NotePageInfos infos) {
        String path = getPageInfosPath(dir);
        File file = new File(path);
        FileUtils.checkAndCreateParent(file);

        try {
            String s = Utils.gsonToString(infos);
            Utils.writeToFile(path, s);
        } catch (Exception e) {

        }
    }

    /**
     * Linear scan returning the first entry whose id matches, or null when none does; the argument
     * must not be null, while entries with null ids are simply skipped.
     */
    public PageInfo findPageInfo(String id) {
        for(PageInfo info : infos) {
            if(id.equals(info.id)) return info;
        }

        return null;
    }

    public String getId() {
        return id;
    }

    public List<PageInfo> getInfos() {
        return infos;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Keeps the given list itself, so later changes to it show up here.
     */
    public void setInfos(List<PageInfo> infos) {
        this.infos = infos;
    }
}
