package touch.margin

import androidx.compose.ui.input.pointer.PointerInputChange
import app.diagnostics.GeometryUtils

/**
 * Whether the pointer is farther than `touch / 2 + margin` from the point (touch / 2, touch / 2).
 */
fun PointerInputChange.isOutsideCircle(touch: Float, margin: Float): Boolean =
    with(position) {
        val center = touch / 2
        // Example: touch 100, margin 10 gives true beyond a distance of 60 from (50, 50).
        GeometryUtils.distance(x, y, center, center) > center + margin
    }
