/*
 * Declares a callback that receives a UniqueArrayList of ExcerptedItem on each update.
 */
package mindmap

import app.diagnostics.UniqueArrayList
import excerpt.ExcerptedItem

interface MindMapStateListener {

    fun onUpdate(arrayList: UniqueArrayList<ExcerptedItem>)
}
