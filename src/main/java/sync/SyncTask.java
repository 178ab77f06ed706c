package sync;

/** A running cloud sync of the note folder (app.note.CloudSync.currentSyncTask). */
public class SyncTask {
}
