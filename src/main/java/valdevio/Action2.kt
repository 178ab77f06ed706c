/*
 * An undoable, redoable operation whose free hooks run when a history drops it.
 */
package valdevio

/**
 * 一个可以撤销和重做的操作的接口
 */
interface Action2 {
    fun undo()
    fun redo()
    fun freeUndo()
    fun freeRedo()
}
