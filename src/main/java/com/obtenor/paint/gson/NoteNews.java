/*
 * Holds a list of News records; each is a flat set of strings (title, model, brand, area, two
 * messages, start, end, uri) plus a role, a keep flag and an id, all defaulting to empty, zero or
 * false.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class NoteNews {
    public static class News {
        public String title = "";
        public int role = 0;
        public String model = "";
        public String brand = "";
        public String area = "";
        public String message = "";
        public String message2 = "";
        public String start = "";
        public String end = "";
        public String uri = "";
        public boolean keep = false;
        public int id = 0;
    }

    public List<News> news = new ArrayList<>();
}
