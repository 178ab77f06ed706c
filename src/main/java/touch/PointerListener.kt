package touch

import app.storage.TouchTracker

/** Hears every pointer change of a TouchTracker; the tracker holds the current pointers. */
interface PointerListener {
    fun onPointerEvent(event: TouchTracker): Boolean
}
