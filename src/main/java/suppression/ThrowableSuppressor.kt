/*
 * Reaches Throwable's suppression methods by reflection and supplies a Clock backed by a fresh
 * java.util.Random. The lookup runs once, when SuppressMethods is initialised, and addSuppressed
 * does nothing if that lookup found no method.
 */
package suppression

import java.lang.reflect.Method

import time.Clock
import time.RandomBase

open class ThrowableSuppressor {

    object SuppressMethods {
        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {
            val methodsList = Throwable::class.java.methods
            // Requires exactly one Throwable parameter, while getSuppressed is matched by name
            // alone.
            addSuppressedMethod = methodsList.firstOrNull { method ->
                method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = methodsList.firstOrNull { method ->
                method.name == "getSuppressed"
            }
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newHandler(): Clock = object : RandomBase() {
        private val random = java.util.Random()
        override fun impl() = random
    }
}
