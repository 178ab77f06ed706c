/*
 * Wraps a list of LinkInfo entries, empty by default.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;

public class NoteLinks {
    public ArrayList<LinkInfo> links = new ArrayList<>();
}
