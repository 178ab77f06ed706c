package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

/** page_usn.json of a note's resource folder. */
public class PageFileInfoList {
    public List<PageFileInfo> infos = new ArrayList<>();

    public void addPageFileInfo(PageFileInfo info) {
        infos.add(info);
    }
}
