package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

/** nodes.json of a note folder: the order of its files. */
public class NoteFileNode {
    private List<String> files = new ArrayList<>();

    public List<String> getFiles() {
        return files;
    }
}
