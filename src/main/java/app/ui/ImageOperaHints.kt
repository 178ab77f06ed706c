/*
 * Draws an image centred in the enclosing box and stacks two text lines, centred, on top of it.
 * When a click handler is given, the image and each text line are wrapped in their own ScalableBox
 * with that handler. The image writes its drawn size into remembered state, and that state sets
 * the padding of the text column, so the column lays out again once the image is measured. This
 * state is reset whenever the painter or either text changes.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import app.diagnostics.DimensionUtils

/**
 * Being a BoxScope extension, this must be called inside a Box, because both the image and the
 * column use align against it.
 */
@Composable
fun BoxScope.ImageOperaHints(
    image: Painter,
    imageSize: DpSize,
    colorFilter: ColorFilter? = null,
    hintText: String,
    hintTextColor: Color,
    hintTextStyle: TextStyle = LocalTextStyle.current,
    operaHint: String,
    operaHintColor: Color,
    operaHintStyle: TextStyle = LocalTextStyle.current,
    onClick: (() -> Unit)? = null,
) {
    // Size the image is actually drawn at, starting from the requested size
    var imageDisplaySize by remember(image, hintText, operaHint) { mutableStateOf(imageSize) }
    // The context is read here because the onSizeChanged callback below is not composable and
    // cannot read LocalContext itself.
    val context = LocalContext.current

    // The image may draw smaller than imageSize but never larger. onSizeChanged reports pixels,
    // which are converted to dp through DimensionUtils.pxToDp before being stored, and each change
    // triggers a recomposition.
    val imageContent: @Composable BoxScope.() -> Unit = {
        Image(
            painter = image,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = imageSize.width)
                .heightIn(max = imageSize.height)
                .onSizeChanged { size ->
                    imageDisplaySize = DpSize(
                        DimensionUtils.pxToDp(size.width, context).dp,
                        DimensionUtils.pxToDp(size.height, context).dp
                    )
                },
            colorFilter = colorFilter
        )
    }

    val hint: @Composable () -> Unit = {
        Text(text = hintText, color = hintTextColor, style = hintTextStyle)
    }

    val opera: @Composable () -> Unit = {
        Text(text = operaHint, color = operaHintColor, style = operaHintStyle)
    }

    if (onClick != null) {
        ScalableBox(Modifier.align(Alignment.Center), onClick) {
            imageContent()
        }
    } else {
        imageContent()
    }

    // The column width follows its widest text. Top and bottom padding are each the displayed
    // height divided by 3.5, so a 140dp-tall image gives 40dp on each side.
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .width(IntrinsicSize.Max)
            .wrapContentSize()
            // Vertical offset of the hints follows the displayed image height
            .padding(horizontal = 0.dp, vertical = (imageDisplaySize.height.value / 3.5f).dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each text line gets its own ScalableBox, with both sharing the same onClick.
        if (onClick != null) {
            ScalableBox(onClick = onClick) {
                hint()
            }
            ScalableBox(onClick = onClick) {
                opera()
            }
        } else {
            hint()
            opera()
        }
    }
}
