package mindmap

import app.diagnostics.UniqueArrayList
import excerpt.ExcerptItem

interface MindMapStateListener {

    /**
     * Both the list and its items may be null.
     */
    fun onUpdate(arrayList: UniqueArrayList<ExcerptItem?>?)
}
