/*
 * Declares a callback that receives a name's old and new values.
 */
package mindmap

interface NameChangeListener {
    fun onNameChanged(oldName: String, newName: String)
}
