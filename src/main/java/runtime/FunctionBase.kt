/*
 * Function type that also reports its arity, the number of parameters it takes.
 */
package runtime

internal interface FunctionBase<out R> : Function<R> {
    val arity: Int
}
