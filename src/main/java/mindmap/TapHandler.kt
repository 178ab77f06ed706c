package mindmap

import app.storage.TouchPointer

/** A card's answers to touches; each returns true when its state changed. */
interface TapHandler {
    fun onTap(tapFinger: TouchPointer): Boolean
    fun onTapFinished(tapTrack: TouchPointer): Boolean
}

interface PressHandler {
    fun onDragStart(pressedTrack: TouchPointer): Boolean
    fun onRelease(): Boolean
    fun onTouchUp(touch: TouchPointer?): Boolean
}

interface CancelHandler {
    fun onCancel(): Boolean
}
