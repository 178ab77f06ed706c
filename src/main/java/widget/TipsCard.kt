package widget

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import theme.secondaryText

/** A card at the bottom of the box with a title, a line of text and a close button. */
@Composable
fun BoxScope.TipsCard(visible: Boolean, title: String, text: String, onClose: () -> Unit) {
    if (!visible) return
    Card(Modifier.align(Alignment.BottomCenter).padding(16.dp).widthIn(max = 480.dp), elevation = 4.dp) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f, false).padding(vertical = 12.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(text, color = MaterialTheme.colors.secondaryText, style = MaterialTheme.typography.body2)
            }
            IconButton(onClose) { Icon(Icons.Default.Close, null) }
        }
    }
}
