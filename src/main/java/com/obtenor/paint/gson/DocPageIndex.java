/*
 * Per-note index of document pages, stored as JSON in a doc file under the note's resource
 * directory and kept in a small static cache keyed by note path. restore returns the cached
 * instance if there is one; otherwise it parses the file and caches the result. save writes the
 * JSON but leaves the cache alone, so changes only reach later restore calls if the cached
 * instance was edited in place.
 */
package com.obtenor.paint.gson;

import androidx.collection.ArrayMap;

import com.obtenor.paint.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class DocPageIndex {
    public static class Info {
        public String id = "";
        public int index = 0;
        public float width = -1;
        public float height = -1;

        public Info(String id, int index, float width, float height) {
            this.id = id;
            this.index = index;
            this.width  = width;
            this.height = height;
        }
    }

    /**
     * Every access is made inside synchronized (docPageIndices).
     */
    private static ArrayMap<String, DocPageIndex> docPageIndices = new ArrayMap<>();
    private static int maxMaps = 10;

    public static int saveCount = 0;

    public ArrayList<Info> pages = new ArrayList<>();

    /**
     * Linear search by id; a null, empty or unknown id gives null.
     */
    public Info find(String page_id) {
        if (page_id != null && !page_id.isEmpty()) {
            for (Info page_info : pages) {
                if (page_id.equals(page_info.id)) {
                    return page_info;
                }
            }
        }
        return null;
    }

    public static String getDocPageIndexFilePath(NoteInfo note_info) {
        return String.format("%s/doc", note_info.getResWithDir());
    }

    public static DocPageIndex restore(NoteInfo note_info) {
        synchronized (docPageIndices) {
            if (docPageIndices.containsKey(note_info.getNotePath())) {
                return docPageIndices.get(note_info.getNotePath());
            }
        }

        String json_file_path = getDocPageIndexFilePath(note_info);
        File json_file = new File(json_file_path);
        // A missing file, unreadable JSON or a result of another type all give null, and nothing
        // is cached for them.
        if (!json_file.exists()) {
            return null;
        }

        try {
            String read_from_file = Utils.readFromFile(json_file_path);
            Object page_info = Utils.stringToGson(read_from_file, DocPageIndex.class);
            if (page_info != null && page_info instanceof DocPageIndex) {
                DocPageIndex page_info_map = (DocPageIndex) page_info;
                synchronized (docPageIndices) {
                    docPageIndices.put(note_info.getNotePath(), page_info_map);
                    // Once the cache exceeds maxMaps (10), the entry at index 0 is dropped;
                    // ArrayMap orders entries by key hash, so this is not necessarily the oldest.
                    if (docPageIndices.size() > maxMaps)
                        docPageIndices.removeAt(0);
                }
                return page_info_map;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void save(NoteInfo note, DocPageIndex page_info) {
        try {
            synchronized (note) {
                Utils.writeToFile(getDocPageIndexFilePath(note), Utils.gsonToString(page_info), true);
            }
        } catch (Exception e) {
        }
    }
}
