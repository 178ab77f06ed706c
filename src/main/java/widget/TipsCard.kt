/*
 * Shows a card at the bottom center of the enclosing Box with a title, a text and a close button.
 * When not visible it composes nothing, and closing only calls onClose, so the caller must turn
 * visible off.
 */
package widget

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A dismissable hint card at the bottom of a box. */
@Composable
fun BoxScope.TipsCard(visible: Boolean, title: String, text: String, onClose: () -> Unit) {
    if (!visible) return
    // The padding comes after align, so it spaces the card from the Box edges.
    Card(modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
        Row(modifier = Modifier.padding(12.dp)) {
            // The weighted column takes the free width, so long text wraps before the close
            // button.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.subtitle1)
                Text(text, style = MaterialTheme.typography.body2)
            }
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = null) }
        }
    }
}
