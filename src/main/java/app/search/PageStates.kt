package app.search

/**
 * Plain vals, not const, so these cannot appear in annotation arguments.
 */
object PageStates {
    val STATE_NONE = 0
    val STATE_ONE = 1
    val STATE_TWO = 2
}
