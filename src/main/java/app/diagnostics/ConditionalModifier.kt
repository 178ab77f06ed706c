package app.diagnostics

import androidx.compose.ui.Modifier

/** Modifier 条件扩展 */
fun Modifier.applyIf(
    condition: Boolean,
    modifier: Modifier.() -> Modifier,
): Modifier = if (condition) then(modifier(Modifier)) else this
