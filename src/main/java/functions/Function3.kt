/*
 * Three-parameter function type; fun interface, so lambdas convert to it.
 */
package functions

fun interface Function3<in P1, in P2, in P3, out R> : Function<R> {
    fun invoke(p1: P1, p2: P2, p3: P3): R
}
