package app.undo

import androidx.compose.ui.text.input.TextFieldValue as EditValue

/** Linked-list undo/redo stack of text values. */
class UndoStack(private val maxSize: Int = 100_000) {
    /**
     * Singly linked toward older entries; both the undo and the redo stack are built from these
     * nodes.
     */
    class Node(var older: Node?, var value: EditValue)

    private var undoTop: Node? = null
    private var redoTop: Node? = null
    /**
     * Sum of text lengths of pushed entries; once it exceeds maxSize, each push drops the oldest
     * entry.
     */
    private var totalLength = 0

    private var lastTime: Long? = null
    private var mergeBlocked: Boolean = false

    /** Blocks the merge of the next undo history. A call to `record` will not merge the next history entry. */
    fun blockMerge() {
        mergeBlocked = true
    }

    /** Pushes the item on the undo stack and clears the redo stack, unless it repeats the top entry. */
    fun push(value: EditValue) {
        mergeBlocked = false
        // Check if value is already top of undo stack.
        if (value == undoTop?.value) {
            return
        }

        val lastValue = undoTop?.value
        // Same text but a different value replaces the top in place, so no new undo step is made
        // and redo survives.
        if (value.text == lastValue?.text) {
            undoTop?.value = value
            return
        }

        undoTop = Node(older = undoTop, value = value)
        redoTop = null
        totalLength += value.text.length

        // Trim
        if (totalLength > maxSize) {
            trimOldest()
        }
    }

    /** Returns `null` if there is nothing to redo. Moves the top redo item back onto the undo stack and returns it otherwise. */
    fun redo(): EditValue? {
        val redoItem = redoTop ?: return null
        redoTop = redoItem.older
        undoTop = Node(undoTop, redoItem.value)
        totalLength += redoItem.value.text.length
        return redoItem.value
    }

    private fun trimOldest() {
        var current = undoTop ?: return
        // A lone entry is never trimmed, so the stack keeps at least one value.
        if (current.older == null) return
        while (current.older?.older != null) {
            current = current.older!!
        }

        // Drop the oldest entry
        totalLength -= current.older!!.value.text.length
        current.older = null
    }

    private fun mergeIntervalMillis() = 5000L

    fun record(value: EditValue, currentTime: Long = System.currentTimeMillis()) {
        // Merge conditions - ignore early items.
        if (mergeBlocked || currentTime > (lastTime ?: 0L) + mergeIntervalMillis()) {
            lastTime = currentTime
            push(value)
        }
    }

    /** Returns `null` if there is nothing to undo. Moves to the next item and returns its value otherwise. */
    fun undo(): EditValue? {
        val undoValue = undoTop ?: return null

        // The oldest entry is never popped
        val previous = undoValue.older ?: return null

        // Move the undo top down one entry.
        undoTop = previous
        totalLength -= undoValue.value.text.length

        // Create redo node
        redoTop = Node(redoTop, undoValue.value)
        return previous.value
    }
}
