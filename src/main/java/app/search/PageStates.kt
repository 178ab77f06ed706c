/*
 * Exposes three Int constants, 0 through 2, as static fields for Java callers.
 */
package app.search

object PageStates {
    @JvmField
    val STATE_NONE = 0
    @JvmField
    val STATE_ONE = 1
    @JvmField
    val STATE_TWO = 2
}
