/*
 * Pen layout data: lists of pen groups, the selected group's index and a flag locking their
 * position.
 */
package com.obtenor.paint.gson.note;

import java.util.ArrayList;
import java.util.List;

public class PenBoxSet {
    public static class Set {
        public List<NoteUserData.Pen> pens = new ArrayList<>();
    }

    public List<Set> sets = new ArrayList<>();
    public int currentIndex = 0;
    public boolean lockPosition = false;
}
