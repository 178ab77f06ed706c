/*
 * Gson-serializable link target on a page of a note, built by three create overloads. Each fills
 * noteId and pageId and then either a material id, a single x/y position or a copied point list.
 * position is true for the x/y and point forms and false for the material form; content and
 * materailRect are not set by any of them.
 */
package com.obtenor.paint.gson;

import android.graphics.Point;
import android.graphics.RectF;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.drawable.Material;

import java.util.ArrayList;
import java.util.List;

public class LinkInfo {
    public String noteId = "";
    public String pageId = "";

    public int materialId = 0;

    public String content = "";

    public float x = 0;
    public float y = 0;

    public List<Point> points = null;

    public boolean position = false;

    public RectF materailRect = null;

    public static LinkInfo create(NoteInfo note, Page page, Material material) {
        LinkInfo linkInfo = new LinkInfo();
        linkInfo.noteId = note.id;
        linkInfo.pageId = page.getPageId();
        linkInfo.materialId = material.getId();
        return linkInfo;
    }

    public static LinkInfo create(NoteInfo note, Page page, float x, float y) {
        LinkInfo linkInfo = new LinkInfo();
        linkInfo.noteId = note.id;
        linkInfo.pageId = page.getPageId();
        linkInfo.x = x;
        linkInfo.y = y;
        linkInfo.position = true;
        return linkInfo;
    }

    public static LinkInfo create(NoteInfo note, Page page, List<Point> points) {
        LinkInfo linkInfo = new LinkInfo();
        linkInfo.noteId = note.id;
        linkInfo.pageId = page.getPageId();
        linkInfo.points = new ArrayList<>(points);
        linkInfo.position = true;
        return linkInfo;
    }
}
