package app.coroutines

import app.coroutine2.classSimpleName
import app.coroutine2.hexAddress

internal abstract class SortedNode {

    abstract fun getSegment(): DocResItem<*>?


    /**
     * True only when both nodes have a segment and this node's segment has the lower id.
     */
    fun isBefore(other: SortedNode): Boolean {
        // A node without a segment is never before another, so two such nodes are unordered in
        // both directions.
        val thisSeg = this.getSegment() ?: return false
        val otherSeg = other.getSegment() ?: return false
        return if(thisSeg.id < otherSeg.id) true else false
    }


    abstract fun tryDequeue(element: Any?): Any?


    override fun toString(): String {
        return this.classSimpleName + "@" + this.hexAddress
    }
}
