/*
 * Holds a link reference and an active flag. Both copies and defaults start with no link and with
 * active set to false.
 */
package mindmap

open class MindLinkState(owner: MindLink? = null) {

    var link: MindLink? = owner

    var active: Boolean = false

    open fun copy(): MindLinkState {
        val copied = MindLinkState()
        return copied
    }

    companion object {
        /**
         * @return A new state without a link
         */
        fun createDefault(): MindLinkState {
            return MindLinkState()
        }
    }
}
