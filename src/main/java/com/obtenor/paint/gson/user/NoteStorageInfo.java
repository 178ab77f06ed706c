package com.obtenor.paint.gson.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage index of a note file: its pages' storage records and page ids in order.
 */
public class NoteStorageInfo {
    private String md5 = "";
    private List<PageStorageInfo> pages = new ArrayList<>();
    private List<String> pageList = new ArrayList<>();

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<PageStorageInfo> getPages() {
        return pages;
    }

    public void setPages(List<PageStorageInfo> pages) {
        this.pages = pages;
    }

    public List<String> getPageList() {
        return pageList;
    }

    public void setPageList(List<String> pageList) {
        this.pageList = pageList;
    }
}
