/*
 * Keeps a bounded undo/redo history of Action2 entries, with a cursor, currentIndex, on the last
 * applied entry, or -1 when none is applied. addAction drops the entries past the cursor. It then
 * merges the new action into the current one, or freezes the current one and appends. It applies
 * the action through redo unless told not to, and trims the history to limit. undo and redo move
 * the cursor under a lock, then run the action's own undo or redo. The locking methods wait up to
 * LOCK_MAX_PERIOD for the lock and do nothing if it times out; they log exceptions instead of
 * rethrowing them.
 */
package valdevio

import app.scheduling.ParallelUtils
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.diagnostics.logException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import net.britefen.reader.reading.ReadingManager

/**
 * This class manages the undo-redo actions of an undo-redo instance
 */
class ActionManager(
    private var manager: ReadingManager? = null,
    private var limit: Int = DEFAULT_MAX_ACTIONS
) {

    /**
     * Held in Compose state and always replaced by a new list, never mutated in place, so readers
     * of canUndo and canRedo see each change.
     */
    private var actionList by mutableStateOf(emptyList<Action2>())
    /**
     * Entries at or below this index are applied (undoable) and entries above it are redoable.
     */
    private var currentIndex by mutableStateOf(-1)
    private val lock = ReentrantLock()

    fun reset() = freeAll()

    /**
     * Frees all actions, including undos and redos
     */
    fun freeAll() {
        val locker = lock
        var locked = false
        try {
            // If the lock is not acquired within the timeout, nothing is freed and nothing is
            // logged.
            locked = locker.tryLock(LOCK_MAX_PERIOD, TimeUnit.MILLISECONDS)
            if (locked) {
                // After both calls the list is empty and currentIndex is -1.
                freeRedoActions()
                freeUndoActions()
            }
        } catch (e: Exception) {
            logException(e, "ActionManager.freeAll()")
        } finally {
            if (locked)
                try {
                    locker.unlock()
                } catch (e: Exception) {
                    logException(e, "ActionManager.freeAll().unlock() locker=$locker")
                }
        }
    }

    /**
     * Drops the oldest entries beyond limit and frees them synchronously as undo; e.g. 102 entries
     * with limit 100 gives trimLength 2, so entries 0 and 1 go. currentIndex is not shifted here,
     * and addAction resets it right after.
     */
    fun trim() {
        if (actions.size <= limit) return
        val trimLength = actions.size - limit
        val trimmed = actions.subList(0, trimLength)
        actions = actions.subList(trimLength, actions.size)
        trimmed.forEach {
            it.freeUndo()
        }
    }

    /**
     * With 5 entries and currentIndex 2, entries 3 and 4 are cut and freed as redo on a background
     * task, and the cursor stays at 2.
     */
    fun freeRedoActions() {
        if (!canRedo) return
        val redoActions = actions.subList(currentIndex + 1, actions.size)
        actions = actions.subList(0, currentIndex + 1)
        ParallelUtils.launchDefault {
            redoActions.forEach {
                it.freeRedo()
            }
        }
    }

    /**
     * With 5 entries and currentIndex 2, entries 0 to 2 are freed as undo, and the cursor becomes
     * -1, so the 2 remaining entries are both redoable.
     */
    fun freeUndoActions() {
        if (!canUndo) return
        val undoActions = actions.subList(0, currentIndex + 1)
        actions = actions.subList(currentIndex + 1, actions.size)
        currentIndex = -1
        ParallelUtils.launchDefault {
            undoActions.forEach {
                it.freeUndo()
            }
        }
    }

    private var actions: List<Action2>
        get() = actionList
        set(value) {
            actionList = value
        }

    val canRedo: Boolean
        get() = currentIndex < actions.size - 1

    val canUndo: Boolean
        get() = currentIndex >= 0


    /**
     * Whether this instance can merge an action into the current action history
     * @param action Action to merge into the current action
     * @return Whether [action] can be merged into the last handled action
     */
    fun canMerge(action: Action2): Boolean {
        // getOrNull gives null for -1, so nothing merges into an empty or fully undone history.
        val actionL = actions.getOrNull(currentIndex)
        return when (actionL) {
            is FreezableAction -> {
                // A frozen action never absorbs another; addAction freezes the current entry
                // before appending, so only the newest unfrozen entry can merge.
                if (actionL.isFrozen()) return false
                (action is FreezableAction && actionL.merge(action))
            }
            else -> false
        }
    }

    /**
     * @param action The action to add
     * @param preventRedo Whether to not automatically perform this action
     * @return Whether adding is successful
     */
    fun addAction(action: Action2, preventRedo: Boolean = false): Boolean {
        var res = false
        val lock = lock
        var locked = false
        try {
            locked = lock.tryLock(LOCK_MAX_PERIOD, TimeUnit.MILLISECONDS)
            if (locked) {
                // First, free unneeded redo actions
                freeRedoActions()
                // On merge the new action is not stored; stepping back lets the redo below advance
                // onto the merged entry and reapply it. E.g. cursor 3 becomes 2, then redo moves
                // it to 3 and calls actions[3].redo().
                if (canMerge(action))
                    currentIndex--
                else {
                    freezeCurrent()
                    // Add the new action
                    actions += action
                }
                // With preventRedo the action is taken as already performed, so only the cursor
                // advances.
                if (preventRedo) {
                    if (canRedo) currentIndex++
                } else this.redo()
                trim()
                // The cursor ends on the newest entry, which also accounts for any entries trim
                // removed.
                currentIndex = actions.size - 1
                res = true
            }


        } catch (e: Exception) {
            logException(e, "ActionManager.redo()")
        } finally {
            if (locked)
                try {
                    lock.unlock()
                } catch (e: Exception) {
                    logException(e, "ActionManager.redo().unlock() locker=$lock")
                }
        }
        // false when the lock timed out or an exception was caught.
        return res
    }


    /**
     * Advances the cursor under the lock and returns the entry, or null when nothing is redoable
     * or the lock timed out.
     */
    fun redo(): Action2? {
        var res: Action2? = null
        val lock = lock
        var locked = false
        try {
            locked = lock.tryLock(LOCK_MAX_PERIOD, TimeUnit.MILLISECONDS)
            if (locked && canRedo) {
                currentIndex++
                res = actions[currentIndex]
            }
        } catch (e: Exception) {
            logException(e, "ActionManager.redo()")
        } finally {
            if (locked)
                try {
                    lock.unlock()
                } catch (e: Exception) {
                    logException(e, "ActionManager.redo().unlock() locker=$lock")
                }
        }
        // Runs after the lock is released, except when called from addAction, which still holds
        // it.
        res?.redo()
        return res
    }

    fun removeAction(action: Action2) {
        var index = -1
        var lastActionIndex = -1
        val lock = lock
        var locked = false
        try {
            locked = lock.tryLock(LOCK_MAX_PERIOD, TimeUnit.MILLISECONDS)
            if (locked) {
                // lastIndexOf gives -1 for an absent action, which the range check below rejects.
                index = actions.lastIndexOf(action)
                if (index in actions.indices) {
                    // Saves the cursor before the decrement, so the freeing step below can tell
                    // applied entries from redoable ones.
                    lastActionIndex = currentIndex
                    // Remove from either ends
                    if (index <= currentIndex) currentIndex--
                    actions -= action
                }

            }
        } catch (e: Exception) {
            logException(e, "ActionManager.removeAction() action=$action")
        } finally {
            if (locked)
                try {
                    lock.unlock()
                } catch (e: Exception) {
                    logException(e, "ActionManager.removeAction().unlock() locker=$lock")
                }
        }
        // Applied or earlier entries are freed as undo, later ones as redo; nothing is freed if the
        // action was not found.
        if (index >= 0)
            ParallelUtils.launchDefault {
                when {
                    index <= lastActionIndex -> action.freeUndo()
                    else -> action.freeRedo()
                }
            }
    }

    /**
     * Performs an undo
     * @return The action undone, or null if undo failed
     */
    fun undo(): Action2? {
        // Returns the entry at the cursor and steps back; e.g. cursor 2 returns actions[2] and
        // leaves the cursor at 1.
        var res: Action2? = null
        val lock = lock
        var locked = false
        try {
            locked = lock.tryLock(LOCK_MAX_PERIOD, TimeUnit.MILLISECONDS)
            if (locked) {
                // First, lets get the last action that has been executed, undos minus 1
                if (canUndo) {
                    res = actions[currentIndex]
                    currentIndex--
                }
            }
        } catch (e: Exception) {
            logException(e, "ActionManager.undo()")
        } finally {
            if (locked)
                try {
                    lock.unlock()
                } catch (e: Exception) {
                    logException(e, "ActionManager.undo().unlock() locker=$lock")
                }
        }
        // The action's undo runs after the lock is released.
        res?.undo()
        return res
    }

    /**
     * Freezes the current action
     */
    private fun freezeCurrent() {
        (actions.getOrNull(currentIndex) as? FreezableAction)?.setFrozen(true)
    }


    companion object {
        /**
         * Default value for limit: the most entries kept after trim.
         */
        const val DEFAULT_MAX_ACTIONS = 100
        /**
         * Milliseconds each locking method waits for the lock before giving up.
         */
        private const val LOCK_MAX_PERIOD = 1000L
    }
}
