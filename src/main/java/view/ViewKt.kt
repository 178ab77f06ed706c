/*
 * Lazily walks a View's ancestors, from its parent up to the root.
 */
package view

import android.view.View

fun View.parents() = generateSequence(parent) { it.parent }
