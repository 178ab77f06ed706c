/*
 * Debounces saving of the reader's current note. scheduleSave restarts a timer whose task runs
 * flushSave, and flushSave calls trySave, which saves through the PanelManager only when the note
 * is dirty, idle and not in backup. lastTouchTime, which every flush resets, decides how long the
 * next scheduled save waits.
 */
package app.doc

import android.util.Log

import app.scheduling.CountedTask

import com.obtenor.paint.core.PanelManager

import kotlinx.coroutines.Dispatchers

class DocFileManager(private var reader: DocWindow?) {
    private var lastTouchTime: Long = System.currentTimeMillis()

    private val saveTimer = CountedTask(
        Dispatchers.IO, 2_000, 3
    ) {
        flushSave()
        true
    }

    /** 延时保存文档 */
    fun scheduleSave(delay: Long = 2_000, force: Boolean = false) {
        val timeNow = System.currentTimeMillis()
        // Within 60 s of the last flush, or when forced, the requested delay is used; otherwise
        // the save waits 100 ms. For example, 90 s after the last flush, a delay of 2000 becomes
        // 100.
        val delayToUse = if (force || timeNow - lastTouchTime <= 60_000) delay else 100

        saveTimer.setDelay(100)
        saveTimer.restart(delayToUse)
    }

    fun currentManager(): PanelManager? {
        return reader?.getPanelManager()
    }

    /** 立即保存文档 */
    fun flushSave() {
        if (trySave()) {
            lastTouchTime = System.currentTimeMillis()
            saveTimer.stop()
        }
        // The timestamp resets even when the save fails, but only a save that succeeds stops the
        // timer, so a failed save is tried again, up to three times 100 ms apart.
        lastTouchTime = System.currentTimeMillis()
    }


    fun trySave(): Boolean {
        val panelManager = currentManager() ?: run {
            return false
        }
        // A clean note counts as saved, so the timer stops.
        if (!panelManager.isDirty()) {
            return true
        }

        if (panelManager.isSavingCurrentNote()) {
            return false
        }

        try {
            synchronized(panelManager) {
                return if (PanelManager.inBackup(panelManager.getNotePath())) {
                    false
                } else {
                    panelManager.getNoteFileManager().saveCurrentNote()
                }
            }
        } catch (e: Exception) {
            Log.i("touch_mind", "ReaderStorage.trySaveDoc() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        }
        return false
    }

    companion object
}
