/*
 * Holds a process-wide list of note-change listeners in a copy-on-write list, so adding or
 * removing a listener does not disturb an iteration already under way.
 */
package com.obtenor.paint.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners, shared by every panel, told when a note changes. */
public class NoteChangeNotifier {
    public interface OnNoteChangedListener {
        void onNoteChanged(String notePath);
    }

    private static final List<OnNoteChangedListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(OnNoteChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OnNoteChangedListener listener) {
        listeners.remove(listener);
    }
}
