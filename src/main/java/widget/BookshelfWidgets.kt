/*
 * Small stateless composables for bookshelf screens. Each receives its images, sizes, colors and
 * callbacks as arguments and keeps no state, and the only outside value read is the pressed State
 * given to MoreButtonIcon. Taps are reported through the callbacks, and the caller decides what
 * they do.
 */
package widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * A clickable card with an 8dp rounded shadow; the content is not clipped to the shadow's shape.
 */
@Composable
@OptIn(ExperimentalFoundationApi::class)
fun ItemCard(onClick: () -> Unit, onLongClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // Clicks are added after the shadow layer, so the whole filled box reacts to taps and long
    // presses; combinedClickable needs the experimental opt-in above.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                shadowElevation = 3.dp.toPx()
                shape = RoundedCornerShape(8.dp)
                clip = false
            }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        content = content
    )
}

/**
 * An image of the given size over a title and a line of text. With onTitleClick the title is
 * clickable.
 */
@Composable
fun ImageHintText(
    img: ImageVector,
    imgSize: DpSize,
    title: String,
    titleVisibility: Color,
    titleSize: TextUnit,
    content: String,
    contentVisibility: Color,
    contentSize: TextUnit,
    onTitleClick: (() -> Unit)? = null
) {
    // Image, title and text are stacked and centered, with 8dp gaps between them and 20dp above
    // and below.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null content description marks the image as decorative for accessibility.
        Image(img, null, Modifier.size(imgSize))
        // Without a callback no clickable modifier is added, so the title gets no ripple or click
        // semantics.
        Text(
            title,
            modifier = if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier,
            color = titleVisibility,
            fontSize = titleSize,
            textAlign = TextAlign.Center
        )
        Text(content, color = contentVisibility, fontSize = contentSize, textAlign = TextAlign.Center)
    }
}

@Composable
fun IconImageButton(img: ImageVector, width: Dp, height: Dp, tint: Color, onClick: () -> Unit) {
    // A 50 percent corner makes a pill or a circle, and clipping before clickable keeps the ripple
    // inside that shape.
    Icon(img, null, Modifier.size(width, height).clip(RoundedCornerShape(50)).clickable(onClick = onClick), tint)
}

/**
 * The "more" icon, shrunk a little while pressed.
 */
@Composable
fun MoreButtonIcon(pressed: State<Boolean>, icon: Painter, size: Dp = 24.dp, tint: Color = Color.Unspecified) {
    // Reading the State here makes the icon recompose when the press changes.
    val isPressed by pressed
    // Scaling changes only the drawing, so the laid-out size stays fixed and neighbors don't move
    // while pressed.
    Icon(icon, null, Modifier.size(size).scale(if (isPressed) 0.9f else 1f), tint)
}
