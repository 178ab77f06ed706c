/*
 * Holds one note's metadata (page position and count, size, type, cover, tags, sync counters, PDF
 * name and resource directory) and converts it to and from JSON with Gson. The nested enums are
 * written as the numeric strings in their @SerializedName tags. Most file locations come from
 * notePath: getResWithDir puts the resource directory beside the note file, and getPdfPath,
 * getOcrPath, getNoteCover, getPageRecyclePath, getPdfCatalog and getBackgroundImageDir build on
 * it, so notePath must be set before any of them is called. Several lookups write back what they
 * find: getResWithDir fills res, and getPdfPath may rewrite pdf, set type to document and set
 * foundPdf.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ocr.NoteStore;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

public class NoteInfo {

    public int pageIndex = 0;
    public int pageIndex2 = -1;
    public int pageCount = 1;
    public int currentLayer = 0;
    public String id = null;
    public String name = "";
    public String pdf = "";
    public String pdfPassword = "";

    public float width = 0;
    public float height = 0;

    /**
     * Defaults to infinite; getPdfPath switches it to document when a non-empty pdf name is found
     * as a file in the resource directory.
     */
    @SerializedName("type")
    public NoteType type = NoteType.infinite;

    public Long date = 0L;

    public boolean movableBackground = false;

    /**
     * pdfUSN and catalogUSN change only through addPdfUSN, addCatalogUSN or their setters, and
     * each last-synced counterpart is recorded separately through its own setter.
     */
    private long usn = 0;
    private boolean synced = false;
    private boolean netDirty = false;
    /**
     * Besides its setter, setCloudFile writes -123 here and isCloudFile tests for exactly that
     * value.
     */
    private long lastSyncUSN = 0;
    private long pdfUSN = 0;
    private long lastSyncPdfUSN = 0;
    private long catalogUSN = 0;
    private long lastCatalogUSN = 0;

    private ShapeMatrix shapeMatrix = new ShapeMatrix();

    public boolean usePdfOcr = false;
    public boolean neverUsePdfOcr = false;

    public static final String COVER_NONE = "none";
    public static final String COVER_CUSTOM = "custom";

    /**
     * Holds COVER_NONE, a name beginning with "/" that getNoteCover resolves inside the resource
     * directory (setNoteCover stores "/cover.png" for images), or any other string, which
     * getNoteCover returns unchanged.
     */
    public String cover = COVER_NONE;
    private int lastNetCover = 0;
    /**
     * Incremented by setCoverColor and setNoteCover on every call, even when the value is
     * unchanged; setCover leaves it alone and setCoverSN overwrites it.
     */
    private int coverSN = 0;

    public int coverColor = 0;

    public float zoomOffsetX = 0;
    public float zoomOffsetY = 0;

    private String originalPath = "";

    public boolean favor = false;

    public List<String> tags = new ArrayList<>();
    
    /**
     * Path of the note file; getResDir, getResWithDir and the older-note branch of getPdfPath all
     * derive locations from it.
     */
    private String notePath = "";
    /**
     * Set by getPdfPath for split-version notes once a candidate file exists; later calls then
     * return the resource-directory path with the current pdf name without checking the disk.
     */
    private boolean foundPdf = false;

    private float extendLeft = 0;
    private float extendRight = 0;
    private int documentColor = -1;

    /**
     * Null, or any constant declared before split, sends getPdfPath and getOcrPath down their
     * older branches; the test compares enum ordinals.
     */
    @SerializedName("version")
    public NoteVersion version = null;

    /**
     * Only its last name segment is used by getResWithDir, which rebuilds the parent from
     * notePath, so it may hold a bare name or a full path (createResDir stores a full path).
     */
    private String res = "";
    /**
     * Appended to the note's base name to form its resource directory, e.g. parent /notes and base
     * name math give /notes/math__res__; isResDir and setResWithSuffix use the same suffix.
     */
    public static String resSuffix= "__res__";
    public static String COVER_FILE_NAME = "cover.png";

    /**
     * Each _x2 constant is exactly double its base: 595*2 = 1190 and 842*2 = 1684.
     */
    public static final int A4_WIDTH = 595;
    public static final int A4_HEIGHT = 842;
    public static final int A4_WIDTH_x2 = 1190;
    public static final int A4_HEIGHT_x2 = 1684;
    public static int minPageWidth = 1000;

    /**
     * All size presets share this pattern: ratio is computed once when the class initializes, e.g.
     * 1487/2105 ≈ 0.706 here, and the fields are mutable statics, so later assignments to width or
     * height leave ratio unchanged.
     */
    public static class A4_Page {
        public static int width = 1487;
        public static int height = 2105;
        public static float ratio = (float) width / height;
        public static int backgroundColor = -328966;
    }

    public static class B5_Page {
        public static int width = 1056;
        public static int height = 1500;
        public static float ratio = (float) width / height;
        public static int backgroundColor = -328966;
    }

    public static class A3_Page {
        public static int width = 2103;
        public static int height = 2977;
        public static float ratio = (float) width / height;
        public static int backgroundColor = -328966;
    }

    public static class B4_Page {
        public static int width = 1500;
        public static int height = 2118;
        public static float ratio = (float) width / height;
        public static int backgroundColor = -328966;
    }

    public static class A5_Page {
        public static int width = 1051;
        public static int height = 1488;
        public static float ratio = (float) width / height;
        public static int backgroundColor = -328966;
    }

    public static class B3_Page {
        public static int width = 2118;
        public static int height = 3000;
        public static float ratio = (float) width / height;
        public static int backgroundColor = -328966;
    }

    /**
     * Gson calls this no-argument constructor when deserializing too, so JSON without an id keeps
     * a freshly generated one, while JSON with an id overwrites it.
     */
    public NoteInfo() {
        id = generalId();
    }

    /**
     * Returns the default path (parent, slash, base name, resSuffix) as soon as that directory
     * exists.
     */
    public static String getResDir(String notePath) {
        String s = FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + resSuffix;
        if(new File(s).exists()) return s;

        //尝试从NoteInfo中读取资源目录
        try {
            // This object's res is non-empty when its getResWithDir is used, so that call takes
            // its else branch and does not come back into getResDir.
            com.obtenor.paint.gson.NoteInfo noteInfo = NoteStore.readNoteInfoFromPath(notePath);
            if (noteInfo != null && !noteInfo.res.isEmpty()) {
                return noteInfo.getResWithDir();
            }
        } catch (Exception e) {

        }

        // Reached when the read throws, returns null or has no res: the default path is returned
        // even though it does not exist.
        return s;
    }

    /**
     * Stores the full path from getResDir; getResWithDir later keeps only its final name segment.
     */
    public void createResDir() {
        res = getResDir(notePath);
    }

    public static boolean isResDir(String p) {
        return p.endsWith(resSuffix);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public long getUsn() {
        return usn;
    }

    public long getCatalogUSN() {
        return catalogUSN;
    }

    public long getPdfUSN() {
        return pdfUSN;
    }

    public boolean isNetDirty() {
        return netDirty;
    }

    public boolean isSynced() {
        return synced;
    }

    public void addPdfUSN() {
        pdfUSN++;
    }

    public void addCatalogUSN() {
        catalogUSN++;
    }

    public String getCover() {
        return cover;
    }

    /**
     * A cover starting with "/" is relative to the resource directory, e.g. "/cover.png" becomes
     * <resource dir>/cover.png; COVER_NONE and every other value come back unchanged.
     */
    public String getNoteCover() {
        if (COVER_NONE.equals(cover)) return COVER_NONE;
        if (cover.startsWith("/")) {
            return getResWithDir() + cover;
        }
        return cover;
    }

    public String getBackgroundImageDir() {
        return toBackgroundImageDir(getResWithDir());
    }

    public String getPageRecyclePath() {
        return getResWithDir() + "/recycle.json";
    }

    public String getPdfOldPath() {
        String p = pdf;
        if (p == null) return "";
        return PanelManager.PDF_DOC_DIR + "/" + p;
    }

    /**
     * Runs NoteStore.fixNoteVersion on this object with the given path before reading name, unlike
     * the no-argument getName.
     */
    public String getName(String notePath) {
        NoteStore.fixNoteVersion(this, notePath);
        return name;
    }

    public String getPdfPassword() {
        return pdfPassword;
    }

    /**
     * Checks only for null, not whether pdf names an existing file.
     */
    public boolean hasDocument() {
        return pdf!=null;
    }

    public boolean hasExtend() {
        return extendLeft > 0 || extendRight > 0;
    }

    /**
     * True only when lastSyncUSN holds the value setCloudFile writes and page_usn.json is absent
     * from the resource directory; once that file exists the marker alone no longer counts.
     */
    public boolean isCloudFile() {
        return lastSyncUSN == -123L && new File(getResWithDir() + "/page_usn.json").exists() == false;
    }

    public void setCloudFile() {
        lastSyncUSN = -123L;
    }

    /**
     * Resolves the PDF file and may rewrite pdf, type and foundPdf along the way; it returns an
     * empty string rather than null when nothing applies, and some branches return a path whose
     * file does not exist. Non-document notes check only the resource directory, split-version
     * notes search inside it, and older notes search beside the note file and in the PanelManager
     * folders.
     */
    public String getPdfPath() {
        if(pdf == null) return "";
        // A non-document note with a matching file in its resource directory is promoted to
        // NoteType.document here, so later calls take the document branches.
        if(type != NoteType.document) {
            if(pdf.isEmpty()) return "";
            
            String path = getResWithDir() + "/" + pdf;
            if(new File(path).exists()) {
                type = NoteType.document;
                return path;
            }

            return "";
        }
        
        // With no stored name, tries "." + id + ".pdf" and then "." + note base name + ".pdf" in
        // the resource directory, e.g. id note_ab gives .note_ab.pdf; the local pdf shadows the
        // field, which is assigned only on a hit.
        if(pdf.isEmpty()) {
            String pdf = "." + id + ".pdf";
            String path = getResWithDir() + "/" + pdf;
            if(new File(path).exists()) {
                this.pdf = pdf;
                return path;
            }

            pdf = "." + FileUtils.getFileNameWithoutSuffix(notePath) + ".pdf";
            path = getResWithDir() + "/" + pdf;
            if(new File(path).exists()) {
                this.pdf = pdf;
                return path;
            }
        }

        // Split-version notes keep the PDF inside the resource directory; the stored name is tried
        // first, and each later attempt overwrites the pdf field, so after a miss it holds the
        // last name tried.
        if (null != version && version.ordinal() >= NoteVersion.split.ordinal()) {
            if(foundPdf) return getResWithDir() + "/" + pdf;

            String path = getResWithDir() + "/" + pdf;
            File file = new File(path);
            if (file.exists()) {
                foundPdf = true;
                return path;
            }

            // A leading dot is stripped and stays stripped in the field, e.g. .x.pdf is retried as
            // x.pdf.
            if(pdf.startsWith(".")) {
                pdf = pdf.substring(1, pdf.length());
                path = getResWithDir() + "/" + pdf;
                file = new File(path);
                if (file.exists()) {
                    foundPdf = true;
                    return path;
                }
            }

            pdf = id + ".pdf";
            path = getResWithDir() + "/" + pdf;
            file = new File(path);
            if (file.exists()) {
                foundPdf = true;
                return path;
            }

            pdf = "." + id + ".pdf";
            path = getResWithDir() + "/" + pdf;
            file = new File(path);
            if (file.exists()) {
                foundPdf = true;
                return path;
            }

            // When no candidate exists, pdf is left as id + ".pdf" and that path is returned
            // although the file is missing.
            pdf = id + ".pdf";
            return getResWithDir() + "/" + pdf;
        }

        // Older notes are searched only when the note file exists; for a .ncc note every path
        // below returns from inside this block.
        if(notePath != null) {
            File noteFile = new File(notePath);
            if(noteFile.exists()) {
                String dir = noteFile.getParent();

                //笔记同目录下的同名PDF文件
                File pdfFile = new File(dir + "/" + FileUtils.getFileName(pdf));
                if (pdfFile.exists()) {
                    return pdfFile.getAbsolutePath();
                }

                //笔记同目录下去掉后缀的文件
                pdfFile = new File(dir + "/" + FileUtils.getFileNameWithoutSuffix(pdf));
                if (pdfFile.exists()) {
                    return pdfFile.getAbsolutePath();
                }

                String name = noteFile.getName();
                if(name.endsWith(".ncc")) {
                    // A note under BACKUP_NOTE_DIR first looks for a PDF with the note's base name
                    // through FileUtils.findFile starting at NOTE_FILE_DIR.
                    if(noteFile.getAbsolutePath().startsWith(PanelManager.BACKUP_NOTE_DIR)) {
                        String s = FileUtils.findFile(PanelManager.NOTE_FILE_DIR, FileUtils.removeFileSuffix(name) + ".pdf");
                        if (s != null) {
                            return s;
                        }
                    }

                    //扫描和笔记同一个路径下的PDF
                    String pdfPath = noteFile.getParent() + "/" + FileUtils.removeFileSuffix(name) + ".pdf";
                    if (new File(pdfPath).exists()) {
                        return pdfPath;
                    }

                    //在PDF文档目录下查找
                    pdfFile = new File(PanelManager.PDF_DOC_DIR + "/" + pdf);
                    if (pdfFile.exists()) {
                        return pdfFile.getAbsolutePath();
                    }

                    //默认返回笔记同目录下与笔记同名的PDF路径
                    return noteFile.getParent() + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + ".pdf";
                }
            }
        }

        // Fallback for missing note files and non-.ncc notes: the stored name inside
        // PanelManager.PDF_DOC_DIR, without an existence check.
        if(pdf == null) return "";
        return PanelManager.PDF_DOC_DIR + "/" + pdf;
    }

    public String getPdfCatalog() {
        return getResWithDir() + "/catalog.json";
    }

    /**
     * Appends PanelManager.OCR_FILE_SUFFIX to the full path from getPdfPath, e.g. <dir>/x.pdf
     * becomes <dir>/x.pdf followed by the suffix. The two branches differ only in splitting the
     * path with FileUtils or java.io.File, and both carry getPdfPath's side effects.
     */
    public String getOcrPath() {
        if (null != version && version.ordinal() >= NoteVersion.split.ordinal()) {
            String p = getPdfPath();
            if (null == p) return null;
            return FileUtils.getParentPath(p) + "/" + FileUtils.getFileName(p) + PanelManager.OCR_FILE_SUFFIX;
        } else {
            String p = getPdfPath();
            if (null == p) return null;
            File f = new File(p);
            return f.getParent() + "/" + f.getName() + PanelManager.OCR_FILE_SUFFIX;
        }
    }

    public int getLastNetCover() {
        return lastNetCover;
    }

    public int getCoverSN() {
        return coverSN;
    }

    public long getLastCatalogUSN() {
        return lastCatalogUSN;
    }

    public long getLastSyncPdfUSN() {
        return lastSyncPdfUSN;
    }

    public long getLastSyncUSN() {
        return lastSyncUSN;
    }

    public String getRes() {
        return res;
    }

    public String getNotePath() {
        return notePath;
    }

    /**
     * When res is empty, the path comes from getResDir and only its name is cached in res;
     * otherwise the parent comes from notePath and the name from res, e.g. notePath /n/a.ncc with
     * res a__res__ gives /n/a__res__, so the directory is always looked for beside the current
     * note file.
     */
    public String getResWithDir() {
        String r;
        if(res.isEmpty()) {
            r = getResDir(notePath);
            res = FileUtils.getFileName(r);
        }
        else {
            r = FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileName(res);
        }

        File file = new File(PanelManager.NOTE_FILE_DIR);
        // A derived directory equal to the absolute NOTE_FILE_DIR is reported as an empty string.
        if(r.equals(file.getAbsolutePath())) return "";
        return r;
    }

    public int getCoverColor() {
        return coverColor;
    }

    public float getExtendLeft() {
        return extendLeft;
    }

    public float getExtendRight() {
        return extendRight;
    }

    public int getDocumentColor() {
        return documentColor;
    }

    public ShapeMatrix getShapeMatrix() {
        return shapeMatrix;
    }

    public String getName() {
        return name;
    }

    public static String toBackgroundImageDir(String p) {
        return p + "/bg/";
    }

    public void setCatalogUSN(long catalogUSN) {
        this.catalogUSN = catalogUSN;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * Each call bumps coverSN, even when the color is unchanged.
     */
    public void setCoverColor(int coverColor) {
        this.coverColor = coverColor;
        coverSN++;
    }

    public void setCoverSN(int coverSN) {
        this.coverSN = coverSN;
    }

    public void setExtendLeft(float extendLeft) {
        this.extendLeft = extendLeft;
    }

    public void setLastCatalogUSN(long lastCatalogUSN) {
        this.lastCatalogUSN = lastCatalogUSN;
    }

    public void setDocumentColor(int documentColor) {
        this.documentColor = documentColor;
    }

    public void setExtendRight(float extendRight) {
        this.extendRight = extendRight;
    }

    public void setLastNetCover(int lastNetCover) {
        this.lastNetCover = lastNetCover;
    }

    public void setLastSyncPdfUSN(long lastSyncPdfUSN) {
        this.lastSyncPdfUSN = lastSyncPdfUSN;
    }

    public void setLastSyncUSN(long lastSyncUSN) {
        this.lastSyncUSN = lastSyncUSN;
    }

    /**
     * coverSN is bumped on every call. For an image file, cover becomes "/cover.png" before
     * getNoteCover is called, so the copy lands at <resource dir>/cover.png; copy errors are
     * swallowed, and cover still points at that copy. Other values are stored as given.
     */
    public void setNoteCover(String cover) {
        coverSN++;

        if (Utils.isImageFile(cover)) {
            File f = new File(cover);
            this.cover =  "/" + COVER_FILE_NAME;
            try {
                FileUtils.copyFile(f, new File(getNoteCover()));
            } catch (Exception e) {

            }
        } else {
            this.cover = cover;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNetDirty(boolean netDirty) {
        this.netDirty = netDirty;
    }

    public void setNotePath(String notePath) {
        this.notePath = notePath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setPdfPassword(String value) {
        this.pdfPassword = value;
    }

    public void setPdfUSN(long pdfUSN) {
        this.pdfUSN = pdfUSN;
    }

    public void setRes(String res) {
        this.res = res;
    }

    /**
     * Appends resSuffix to the given name, e.g. "math" becomes "math__res__".
     */
    public void setResWithSuffix(String path) {
        res = path + resSuffix;
    }

    public void setShapeMatrix(ShapeMatrix shapeMatrix) {
        this.shapeMatrix = shapeMatrix;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setUsn(long usn) {
        this.usn = usn;
    }

    /**
     * Prefix "note_" followed by Utils.getUUID32(); the constructor calls this for every new
     * instance.
     */
    public static String generalId() {
        return "note_" + Utils.getUUID32();
    }

    /**
     * Builds a new Gson per call; Gson writes private instance fields too, so the sync counters,
     * res, notePath and foundPdf all end up in the JSON.
     */
    public static String noteInfoToString(NoteInfo i) {
        Gson mapper = new Gson();
        return mapper.toJson(i);
    }

    /**
     * Returns null for null input, as Gson does; a parsed object starts from the no-argument
     * constructor, so fields missing from the JSON keep their defaults.
     */
    public static NoteInfo stringToNoteInfo(String info) {
        Gson mapper = new Gson();
        return mapper.fromJson(info, NoteInfo.class);
    }

    @Override
    public String toString() {
        return noteInfoToString(this);
    }

    /**
     * JSON carries the numbers in the tags, but getPdfPath and getOcrPath compare ordinals, so the
     * declaration order old, base, split must stay.
     */
    public enum NoteVersion {
        @SerializedName("0") old,
        @SerializedName("1") base,
        @SerializedName("2") split
    }

    public enum NoteType {
        @SerializedName("0") infinite,
        @SerializedName("1") limited,
        @SerializedName("2") document
    }

    /**
     * The tags are written as given, so JSON "3" maps to image and no constant reads "2".
     */
    public enum PageType {
        @SerializedName("0") paper,
        @SerializedName("1") document,
        @SerializedName("3") image
    }

    public enum PageOrientation {
        @SerializedName("0") portrait,
        @SerializedName("1") landscape
    }
}
