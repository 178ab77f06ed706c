/*
 * Keeps key/index pairs in a list that contains scans in order.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class PdfExtendPages {
    public static class Info {
        public String key;
        public int index;

        public Info(String k, int i) {
            key = k;
            index = i;
        }
    }

    public List<Info> pages = new ArrayList<>();

    /**
     * Returns the index of the first entry with an equal key, or -1 when none matches; every
     * stored entry must have a non-null key.
     */
    public int contains(String key) {
        for(Info i : pages) {
            if(i.key.equals(key)) return i.index;
        }
        return -1;
    }
}
