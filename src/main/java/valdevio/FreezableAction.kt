package valdevio

/**
 * 能够合并相似的操作
 */
interface FreezableAction : Action2 {
    /**
     * Once frozen, ActionManager never merges later actions into it.
     */
    fun setFrozen(frozen:Boolean)
    fun isFrozen():Boolean

    /**
     * Merges an action to the current action
     * @param action The action after the current action
     * @return Whether the merge succeeded, or a new [action] should be added
     */
    fun merge(action:FreezableAction):Boolean
}
