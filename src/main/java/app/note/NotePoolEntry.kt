/*
 * Pairs a pooled note session with its last-use time, refreshed by NotePool.
 */
package app.note

class NotePoolEntry {
    var note:NoteSession
    var timestamp:Long

    constructor(note:NoteSession, timestamp:Long){
        this.note = note;
        this.timestamp = timestamp;
    }
}
