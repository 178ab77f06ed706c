/*
 * Describes one page (size, page type, background and grid settings, orientation, lock edges,
 * layers, bookmark, usn and document link) and turns it into JSON and back with Gson. Every new
 * instance gets a fresh id from generalId, clone copies the page through a JSON round trip and
 * then assigns another fresh id, and parse repairs a null backgroundAssist or a missing id.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

public class PageInfo {

    public float width = -1;
    public float height = -1;
    public NoteInfo.PageType type = NoteInfo.PageType.paper;
    
    @SerializedName("backgroundAssist")
    public BackgroundAssist backgroundAssist = BackgroundAssist.nothing;
    
    @SerializedName("orientation")
    public NoteInfo.PageOrientation orientation = NoteInfo.PageOrientation.portrait;
    
    /**
     * Bit flags for lockEdge: isLockedLeftTop is true only for 3, which is LOCK_LEFT | LOCK_TOP,
     * so a single flag such as 1 reads false there.
     */
    public static final int LOCK_LEFT = 1;
    public static final int LOCK_TOP = 2;

    public int lockEdge = 0;
    
    public int backgroundColor;
    public int noteVersion;
    public int backgroundMode;
    public int backgroundGridColor;
    public int backgroundGridInterval;
    public int documentColor;

    public boolean limited = false;

    public String name = "";
    public String id = "";

    public String customBackgroundId = "";

    public boolean origin = true;
    public Integer docIndex = null;
    public boolean backgroundGridMovable = true;

    public boolean bookmark = false;

    public long usn = 0;
    public long date = 0;
    public String document = "";
    public int materialSize = 0;

    public String reserve = "";

    public ShapeMatrix shapeMatrix = new ShapeMatrix();

    public int version = 1;

    public List<LayerInfo> layerInfos = new ArrayList<>();

    /**
     * Gson uses this constructor as well, so a page parsed from JSON without an id keeps the
     * generated one.
     */
    public PageInfo() {
        id = generalId();
    }

    public int getDocumentColor() {
        return documentColor;
    }

    public boolean isLockedLeftTop() {
        return lockEdge == 3;
    }

    public void setDocumentColor(int documentColor) {
        this.documentColor = documentColor;
    }

    public void setLockedLeftTop(boolean b) {
        if(b)
            lockEdge = 3;
        else
            lockEdge = 0;
    }

    @Override
    public String toString() {
        return Utils.gsonToString(this);
    }

    /**
     * The JSON round trip gives a deep copy, so the clone shares no layerInfos list or shapeMatrix
     * with the source, and the new id keeps the two pages distinct.
     */
    @Override
    public PageInfo clone() {
        String bytes = Utils.gsonToString(this);

        Gson mapper = new Gson();
        PageInfo info = mapper.fromJson(bytes, PageInfo.class);
        info.id = generalId();

        return info;
    }

    /**
     * Returns null for null input; explicit JSON values override the constructor defaults, so a
     * JSON null backgroundAssist is reset to nothing, and a null or empty id is replaced.
     */
    public static PageInfo parse(String info) {
        Gson mapper = new Gson();
        PageInfo pageInfo = mapper.fromJson(info, PageInfo.class);
        if (pageInfo == null) return null;
        if(pageInfo.backgroundAssist == null) pageInfo.backgroundAssist = BackgroundAssist.nothing;

        if (pageInfo.id == null || pageInfo.id.isEmpty()) pageInfo.id = generalId();
        return pageInfo;
    }

    /**
     * Page ids start with "note_page", which also begins with NoteInfo's "note_" prefix, so that
     * prefix alone does not tell page ids from note ids.
     */
    public static String generalId() {
        return "note_page" + Utils.getUUID32();
    }

    public static class LayerInfo {
        public int start = 0;
        public int end = 0;
        public List<Integer> starts = new ArrayList<>();
        public List<Integer> ends = new ArrayList<>();
        public boolean show = true;
        public String name = "";
    }
}
