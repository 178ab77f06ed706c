package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

/** The note changes waiting for cloud sync, kept as JSON (PanelManager.getNoteActionRecorderFilePath). */
public class NoteActionRecorder {
    public List<NoteActionRecord> actions = new ArrayList<>();
}
