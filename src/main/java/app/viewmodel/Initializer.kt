/*
 * Pairs a ViewModel class with the lambda that builds it from Extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel

class Initializer<T : ViewModel> internal constructor(
    val modelClass: Class<T>,
    val initializer: (Extras) -> T
)
