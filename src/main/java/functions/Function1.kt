/*
 * One-parameter function type; fun interface, so lambdas convert to it.
 */
package functions

fun interface Function1<in P1, out R> : Function<R> {
    fun invoke(p: P1): R
}
