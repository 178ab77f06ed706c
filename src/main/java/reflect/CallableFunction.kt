/*
 * Joins Invocable and the Kotlin Function type, both producing a V.
 */
package reflect

interface CallableFunction<out V> : Invocable<V>, Function<V> {
}
