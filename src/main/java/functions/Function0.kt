/*
 * Zero-argument function type; fun interface, so lambdas convert to it.
 */
package functions

fun interface Function0<out R> : Function<R> {
    fun invoke(): R
}
