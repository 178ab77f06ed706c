package app.diagnostics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.scheduling.ParallelUtils
import java.util.concurrent.atomic.AtomicReference

/**
 * Roughly synchronizes drawing operations with inputs that might otherwise mutate that data while it's being used for drawing.
 *
 * Address most issues by drawing and not editing the data, if possible, and vice-versa.
 */
class ComposeInvalidator {
    /**
     * Each time state invalidation is triggered is this version state variable incremented so client
     * can examine this value in its model data state update to validate that it made its state update
     * while in DRAWING state.
     *
     * Do not make local copy of this value in another state variable. Always query it from this class,
     * to be safe.
     */
    private val versionState: MutableState<Int> = mutableStateOf(0)
    /**
     * Goes through Compose state so readers recompose when it changes.
     */
    private var version: Int
        get() { return versionState.value }
        set(value) { versionState.value = value }

    private enum class State {
        IDLE,
        INVALIDATED,
        DRAWING
    }

    private val state: AtomicReference<State> = AtomicReference(State.IDLE)

    /**
     * Only the IDLE to INVALIDATED transition bumps version. Concurrent calls increment once, and
     * the losers get false.
     */
    fun markInvalidated(): Boolean {
        return if (state.compareAndSet(
                State.IDLE,
                State.INVALIDATED
            )
        ) {
            version += 1
            true
        } else {
            false
        }
    }

    /**
     * Client should always call this at the start of a drawing process. It is important that the client
     * use its same `ComposeInvalidator` instance to ensure that we know if this call is made while
     * the Compose canvas is floating in recomposition limbo.
     */
    fun startDrawing() {
        // Reads the version state so the caller observes it.
        version
        // Overwrites INVALIDATED as well, so a pending mark is consumed by this draw.
        state.set(State.DRAWING)
    }

    /**
     * Client should always call this at the end of a drawing process. This ensures that another drawing
     * or other invalidating state update can progress.
     */
    fun finishDrawing() {
        // Only IDLE lets markInvalidated succeed again.
        state.set(State.IDLE)
    }

    /**
     * Sets state to invalidated and increments version state so listeners will recompose themselves.
     * If this is called while client app is drawing then marking is handed to
     * `ParallelUtils.waitWithTimeout` with a timeout of 100.
     */
    fun invalidate() {
        // In INVALIDATED a bump is already pending, so nothing is done.
        when (state.get()) {
            State.IDLE -> {
                markInvalidated()
            }
            State.DRAWING -> {
                // markInvalidated only succeeds after finishDrawing returns state to IDLE.
                ParallelUtils.waitWithTimeout(100) { markInvalidated() }
            }
            else -> { /* no-op */ }
        }
    }
}
