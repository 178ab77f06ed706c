/*
 * Builds ViewModels by scanning the registered initializers for entries whose class equals the
 * requested class. Each match is invoked with the given Extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class InitializerFactory(
    vararg val initializers: Initializer<*>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: Extras): T {
        // Every matching initializer runs; the last one's result is used
        val result = initializers.fold(null as T?) { res, initializer ->
            if (initializer.modelClass == modelClass) {
                @Suppress("UNCHECKED_CAST")
                initializer.initializer(extras) as? T
            } else {
                res
            }
        }
        // When nothing matches, the fold keeps its null seed and requireNotNull throws
        // IllegalArgumentException with the class name in the message.
        return requireNotNull(result) {
            "No initializer set for given class ${modelClass.name}"
        }
    }

}
