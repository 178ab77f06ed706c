package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

public class InitializerBuilder internal constructor() {
    private val initializers = mutableListOf<Initializer<*>>()

    /**
     * Adds an [initializer] block for a [ViewModel] of type [T]
     * to build a new [ViewModelProvider.Factory]
     */
    public fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (Extras) -> T
    ) {
        // Duplicate classes are kept; the built factory runs every one of them and uses the last
        // result.
        initializers += Initializer(clazz.java, initializer)
    }

    /**
     * Callable from public inline functions despite being internal.
     */
    @PublishedApi
    internal fun build(): ViewModelProvider.Factory =
        InitializerFactory(*initializers.toTypedArray())
}
