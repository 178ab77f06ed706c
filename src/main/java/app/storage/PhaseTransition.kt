/*
 * Gives the next touch phase after a move and after a lift; each TouchPhase constant implements
 * both.
 */
package app.storage

interface PhaseTransition {
    fun afterMove(): TouchPhase
    fun afterUp(): TouchPhase
}
