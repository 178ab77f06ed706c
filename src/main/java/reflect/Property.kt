/*
 * A KProperty usable as a T-to-V function, with a typed getter and get(receiver).
 */
package reflect

import kotlin.reflect.KProperty

/**
 *  可以通过[getter]或[get]获得值的属性.
 */
interface Property<T, out V> : KProperty<V> , Function1<T,V>{
    override val getter: Getter<T, V>
    interface Getter<T, out V> : CallableFunction<V>,Function1<T,V>, KProperty.Getter<V>

    operator fun get(receiver: T):V
}
