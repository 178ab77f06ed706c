/*
 * Describes one stored page as plain fields with getters and setters. It holds numeric start,
 * count and custom-background offsets, an id, and whether the page comes from a document, with
 * that document's index and PDF path. It also holds the list of MaterialStorageInfo entries on the
 * page. Every field starts with a zero, empty or false value rather than null, so a freshly built
 * instance has no null fields.
 */
package com.obtenor.paint.gson.user;

import com.obtenor.paint.gson.MaterialStorageInfo;

import java.util.ArrayList;
import java.util.List;

public class PageStorageInfo {
    /**
     * The offsets are boxed Long values. Their setters accept null, and a null later unboxed to
     * long throws NullPointerException.
     */
    private Long start = 0L;
    private Long count = 0L;
    private Long customBackgroundStart = 0L;
    private Long customBackgroundInfoStart = 0L;
    private Long customBackgroundEnd = 0L;
    private String id = "";
    private boolean document = false;
    private int docIndex = 0;
    private String pdfPath = "";
    /**
     * getMaterials returns this list itself, so adding to it changes the page. setMaterials stores
     * the given reference as is.
     */
    private List<MaterialStorageInfo> materials = new ArrayList<>();

    public Long getCount() {
        return count;
    }

    public Long getCustomBackgroundEnd() {
        return customBackgroundEnd;
    }

    public Long getCustomBackgroundInfoStart() {
        return customBackgroundInfoStart;
    }

    public Long getCustomBackgroundStart() {
        return customBackgroundStart;
    }

    public int getDocIndex() {
        return docIndex;
    }

    public String getId() {
        return id;
    }

    public List<MaterialStorageInfo> getMaterials() {
        return materials;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public Long getStart() {
        return start;
    }

    public boolean isDocument() {
        return document;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public void setCustomBackgroundEnd(Long customBackgroundEnd) {
        this.customBackgroundEnd = customBackgroundEnd;
    }

    public void setCustomBackgroundInfoStart(Long customBackgroundInfoStart) {
        this.customBackgroundInfoStart = customBackgroundInfoStart;
    }

    public void setCustomBackgroundStart(Long customBackgroundStart) {
        this.customBackgroundStart = customBackgroundStart;
    }

    public void setDocIndex(int docIndex) {
        this.docIndex = docIndex;
    }

    public void setDocument(boolean document) {
        this.document = document;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaterials(List<MaterialStorageInfo> materials) {
        this.materials = materials;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public void setStart(Long start) {
        this.start = start;
    }
}
