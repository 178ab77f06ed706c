/*
 * Tree node with a title, page number (-1 by default), page id and expand flag; child nodes sit in
 * kids.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class PdfCatalog {
    public List<PdfCatalog> kids = new ArrayList<>();
    public String title = "";
    public int page = -1;
    public String pageId = "";
    public boolean expand = false;
}
