/*
 * Two-parameter function type; fun interface, so lambdas convert to it.
 */
package functions

fun interface Function2<in P1, in P2, out R> : Function<R> {
    fun invoke(p1: P1, p2: P2): R
}
