/*
 * Composables for a loading indicator: a spinning image above a themed, centered text line, the
 * spinning image on its own, and a tinted error icon. showLoadingIconText confines showLoadingIcon
 * to a 20 dp box, since the image fills whatever size it is given. The rotation state and its loop
 * are both keyed on icon, so passing a different icon value resets the angle to 360 and restarts
 * the loop. icon is otherwise never used for drawing.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import theme.loadErrorTint
import theme.loadingText
import theme.loadingTextColor
import kotlinx.coroutines.delay

@Composable
public fun showLoadingIconText(icon: Any? = null, spacing: Dp = 5.dp) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Without this fixed box the image's fillMaxSize would stretch it across the whole column.
        Box(modifier = Modifier.size(20.dp)) {
            showLoadingIcon(icon)
        }
        Text(
            text = stringResource(2131820780),
            style = MaterialTheme.typography.loadingText.copy(color = MaterialTheme.colorScheme.loadingTextColor),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
public fun showLoadingIcon(icon: Any? = null) {
    val loadIcon = painterResource(2131230997)
    // Starts at 360 and survives recomposition; it is recreated only when icon changes.
    var rotation by remember(icon) { mutableStateOf(360f) }
    // Turns the icon back by one step every 100 ms, wrapping around to 360 degrees.
    LaunchedEffect(icon) {
        val step = 30f
        // The first wait lets the starting angle of 360 show for one full tick before it first
        // moves.
        delay(100L)
        while (true) {
            // Trace: 360, 330, …, 60, 30, then 30 <= 30 resets to 360, giving 12 positions and one
            // full turn every 1.2 s.
            if (rotation <= step) rotation = 360f else rotation -= step
            delay(100L)
        }
    }
    Image(
        painter = loadIcon,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .rotate(rotation),
        contentScale = ContentScale.Fit
    )
}

@Composable
public fun showLoadError() {
    // Fills the size the caller's container gives it, like the spinning image.
    Icon(
        painter = painterResource(2131230996),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        tint = MaterialTheme.colorScheme.loadErrorTint
    )
}
