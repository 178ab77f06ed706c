package mindmap

import app.diagnostics.UniqueArrayList
import excerpt.ExcerptedItem

interface MindMapStateListener {

    /**
     * Both the list and its items may be null.
     */
    fun onUpdate(arrayList: UniqueArrayList<ExcerptedItem?>?)
}
