/*
 * Handles marker selection on the panel. A marker that resolves to an excerpt has the excerpt
 * removed from the document page and its card selected with the menu shown; the drawer is cleared
 * and the view pans to the card. Other markers clear the page selection or hide the card menu. A
 * set of excerpts, guarded by a read-write lock, lists items that onMarkerSelected must skip, and
 * onMarkerSelected puts the excerpt in it only while that excerpt's removeFromDocument call runs.
 */
package app.doc

import android.util.Log
import app.diagnostics.UniqueArrayList
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import excerpt.ExcerptedItem
import valdevio.getNoteTarget
import valdevio.getPageTarget
import valdevio.getReadingPage
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

class DocMarkerListener(private val docWindow: DocWindow): PanelManager.OnMarkerSelectListener {

    // lock that will allow multiple readers and a single writer
    private val lock = ReentrantReadWriteLock()
    /**
     * Write-lock wait used by ignoreItem and unignoreItem; if the lock is not free within it, they
     * return false and leave the set unchanged.
     */
    private val tryLockTimeoutMs = 10L // 10ms timeout
    /**
     * Read-lock wait used by isIgnored; a miss is reported as not ignored.
     */
    private val readLockTimeoutMs = 10L // 10ms timeout

    // private markers that will be ignored
    private val items = UniqueArrayList<ExcerptedItem>()

    // handle selected marker
    override fun onMarkerSelected(manager: PanelManager, marker: Material?) {

        // UI elements
        val pageController = docWindow.pageController
        // Both are null when docWindow has no readingManager, and every later call on them is then
        // skipped.
        val noteEditor = docWindow.readingManager?.paneState
        val noteCache = noteEditor?.getActionBarHelper()

        // find actual item from marker
        val target1 = marker?.getMindMapTarget()

        // A null marker, or one with no target, takes the else branch, which only clears the page
        // selection and hides its menu.
        if (target1 != null) {

            // found excerpt item
            val excerpt = docWindow.readingManager
                ?.let { target1.getNoteTarget(it) }

            // The excerpt is null when readingManager is null or the target resolves to no
            // excerpt; that case deselects the card instead.
            if (excerpt != null) {

                // item is ignored?
                val isIgnored = isIgnored(excerpt)
                // In this class an excerpt enters the set only around its own removeFromDocument
                // below, so a selection of it during that call stops here. Past this point the
                // card is the excerpt's owner or else the target's page target, and the page is
                // that card's board or else the target's reading page.
                if (isIgnored) return

                // target card
                val card = excerpt.owner
                ?: target1
                    .let { docWindow.readingManager
                        ?.let { target1.getPageTarget(it) }
                    }

                // target page
                val page = card?.board
                ?: target1
                    .let { docWindow.readingManager
                        ?.let { target1.getReadingPage(it) }
                    }

                // page zoom
                val zoom = page?.appearance

                // card zoom
                val focus = card?.appearance

                // hide the doc marker from the doc page
                ignoreItem(excerpt)
                // Card, page, zoom and focus are all read before this call, so the values used
                // below do not depend on the excerpt's state after removal.
                excerpt.removeFromDocument()
                // Taken out again right away, so the excerpt is skipped only during the removal;
                // if ignoreItem timed out it was never added, and this call finds nothing to
                // remove.
                unignoreItem(excerpt)

                // open the card menu
                noteCache?.setSelectedCard(card)
                // Panning is the last step: a null card appearance returns from the method there,
                // leaving the menu open without panning.
                noteCache?.setMenuVisible(true)

                // clear drawer
                noteEditor?.clearDrawer()

                // restore zoom
                zoom?.panToCard(focus ?: return)

            } else {

                // hide the card menu
                noteCache?.setSelectedCard(null)
                noteCache?.setMenuVisible(false)

                // clear drawer
                noteEditor?.clearDrawer()

            }

        } else {

            // clear selection
            pageController.clearSelection()
            // Only the page controller is touched here; the card menu and drawer keep their state.
            pageController.hideMenu()

        }

    }


    /**
     * Takes an item out of the ignore set. It returns true if the item was not in the set,
     * otherwise the result of the remove, and false when the write lock is not obtained in time or
     * the wait throws.
     */
    fun unignoreItem(item: ExcerptedItem): Boolean {
        // if not ignored, return true
        if (!isIgnored(item)) return true
        // try to acquire write lock
        var isWriteLockAcquired = false
        val writeLock = lock.writeLock()
        return try {
            // A timed tryLock throws InterruptedException if the thread is interrupted while
            // waiting; the catch below turns that into false.
            isWriteLockAcquired = writeLock
                .tryLock(tryLockTimeoutMs, TimeUnit.MILLISECONDS)
            if (isWriteLockAcquired) {
                items.remove(item)
            } else false
        } catch (e: Exception) {
            Log.i("touch_mind", "DocManagerMarkerSelectListener.handleItem() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
            false
        } finally {
            // The flag guards unlock, because unlocking a write lock this thread does not hold
            // throws IllegalMonitorStateException.
            if (isWriteLockAcquired) {
                writeLock.unlock()
            }
        }
    }

    /**
     * Adds an item to the ignore set. An item already present returns true without taking the
     * write lock, and a timed-out or interrupted wait returns false and leaves the item out.
     */
    fun ignoreItem(item: ExcerptedItem): Boolean {
        // if already ignored, return true
        if (isIgnored(item)) return true
        // try to acquire write lock
        var isWriteLockAcquired = false
        val writeLock = lock.writeLock()
        return try {
            isWriteLockAcquired = writeLock
                .tryLock(tryLockTimeoutMs, TimeUnit.MILLISECONDS)
            if (isWriteLockAcquired) {
                items.add(item)
            } else false
        } catch (e: Exception) {
            Log.i("touch_mind", "DocManagerMarkerSelectListener.ignoreItem() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
            false
        } finally {
            if (isWriteLockAcquired) {
                writeLock.unlock()
            }
        }
    }

    /**
     * Read locks are shared, so other readers never block this call, but a writer holding the lock
     * past 10 ms makes it answer false, which callers treat as not ignored.
     */
    fun isIgnored(item: ExcerptedItem): Boolean {
        // try to acquire read lock
        var isReadLockAcquired = false
        val readLock = lock.readLock()
        return try {
            isReadLockAcquired = readLock
                .tryLock(readLockTimeoutMs, TimeUnit.MILLISECONDS)
            if (isReadLockAcquired) {
                items.contains(item)
            } else false
        } catch (e: Exception) {
            Log.i("touch_mind", "DocManagerMarkerSelectListener.isIgnored() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
            false
        } finally {
            if (isReadLockAcquired) {
                readLock.unlock()
            }
        }
    }

}
