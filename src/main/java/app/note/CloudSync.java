/*
 * Keeps note sync state in static flags and records note add and delete events in a JSON log file
 * whose path comes from PanelManager. queueAddNote and queueDeleteNote skip paths outside the note
 * directory, then run syncAddNote or syncDeleteNote on a new thread. Both append a record through
 * appendRecord, which rewrites the whole log under the class lock. syncAddNote also marks the
 * note's info as not synced.
 */
package app.note;

import android.content.Context;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.PanelPluginRegistry;
import com.obtenor.paint.gson.NoteActionRecord;
import com.obtenor.paint.gson.NoteActionRecorder;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import sync.SyncTask;

public class CloudSync {
    public static AtomicBoolean syncing = new AtomicBoolean(false);
    public static AtomicBoolean uploading = new AtomicBoolean(false);
    public static AtomicBoolean downloading = new AtomicBoolean(false);
    public static boolean enabled = false;
    public static AtomicBoolean recorderLoaded = new AtomicBoolean(false);
    public static int pendingCount = 0;
    public static int failCount = 0;
    public static AtomicBoolean syncRunning = new AtomicBoolean(false);
    public static String userFileName = "user.json";
    public static AtomicBoolean loggedIn = new AtomicBoolean(false);
    /**
     * Ten minutes in milliseconds.
     */
    public static long syncIntervalMillis = 600000;

    /**
     * Returns an empty recorder when the file is missing, fails to parse, or parses to something
     * that is not a NoteActionRecorder, so callers get an empty recorder instead of null.
     */
    public static NoteActionRecorder loadRecorder() {
        String path = PanelManager.getNoteActionRecorderFilePath();
        if (!new File(path).exists()) {
            return new NoteActionRecorder();
        }
        try {
            Object parsed = Utils.stringToGson(Utils.readFromFile(path), NoteActionRecorder.class);
            if (parsed instanceof NoteActionRecorder) {
                return (NoteActionRecorder) parsed;
            }
        } catch (Exception e) {
            XLog.error("read NoteActionRecorder", e);
        }
        return new NoteActionRecorder();
    }

    /**
     * Reads, modifies and rewrites the whole file. It is synchronized on the class, so concurrent
     * calls to this method run one at a time and each keeps the other's record. If reading,
     * parsing or writing throws, the error is logged and the record is not stored.
     */
    public static synchronized void appendRecord(NoteActionRecord record) {
        XLog.dbg("add note action record: " + record.action);
        String path = PanelManager.getNoteActionRecorderFilePath();
        try {
            NoteActionRecorder recorder = new File(path).exists()
                    ? (NoteActionRecorder) Utils.stringToGson(Utils.readFromFile(path), NoteActionRecorder.class)
                    : null;
            // A file that parses to null still gets a fresh recorder.
            if (recorder == null) {
                recorder = new NoteActionRecorder();
            }
            recorder.actions.add(record);
            Utils.writeToFile(path, Utils.gsonToString(recorder));
        } catch (Exception e) {
            XLog.error("write NoteActionRecorder", e);
        }
    }

    public static SyncTask currentSyncTask(){
        return null;
    }
    public static boolean isSyncing(){
        return false;
    }

    public static boolean isOnline(Context context){
        return false;
    }

    public static boolean downloadNote(PanelManager panelManager, String str, String str2, SyncMode syncMode) {
        XLog.dbg("download note netSyncManager = null" );

        return false;
    }
    public enum SyncMode {
        auto,
        upload,
        download,
        pure,
        uploadOrNote;

        /**
         * Lists the five constants in declaration order.
         */
        public static SyncMode[] all() {
            return new SyncMode[]{auto, upload, download, pure, uploadOrNote};
        }
    }

    public static void openNote(PanelManager panelManager, String str) {
        PanelPluginRegistry.notifyTextEnd(panelManager, str);
    }

    /**
     * Appends the ADD record first, then clears the synced flag on the note's info if PanelManager
     * has one for this path.
     */
    public static void syncAddNote(PanelManager panelManager, String str, Object obj) throws Exception {
        NoteActionRecord record = new NoteActionRecord();
        record.action = NoteActionRecord.ADD;
        record.actionNote = str;
        appendRecord(record);
        NoteInfo noteInfo = panelManager.getNoteInfo(str);
        if (noteInfo != null) {
            noteInfo.setSynced(false);
            panelManager.updateNoteInfo(noteInfo, str);
        }
    }

    public static void syncDeleteNote(PanelManager panelManager, String str, Object obj) throws Exception {
        str.endsWith("/");
        XLog.dbg("synced: " + false);
        NoteActionRecord record = new NoteActionRecord();
        record.action = NoteActionRecord.DELETE;
        record.actionNote = str;
        appendRecord(record);
    }

    public static void queueAddNote(PanelManager panelManager, String str) {
        XLog.dbg("netAddNote: " + str);
        // Uses isInNoteDir to filter the path; the delete path uses inNoteDir.
        if (!PanelManager.isInNoteDir(str)) {
            return;
        }
        Utils.runInNewThread(payload -> syncAddNote(panelManager, str, payload));
    }

    public static void queueDeleteNote(PanelManager panelManager, String str) {
        if (!PanelManager.inNoteDir(str)) {
            return;
        }
        XLog.dbg("netDelte: " + str);
        Utils.runInNewThread(payload -> syncDeleteNote(panelManager, str, payload));
    }

    public static void checkInNoteDir(PanelManager panelManager, String str) {
        PanelManager.isInNoteDir(str);
    }
}
