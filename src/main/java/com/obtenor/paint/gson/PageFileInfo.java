package com.obtenor.paint.gson;

/** One page's row of page_usn.json: id, page file, usn, document index, PDF and custom page. */
public class PageFileInfo {
    public String id;
    public String res;
    public long usn;
    public int di = -2;
    public String pdf;
    public String customPage;
}
