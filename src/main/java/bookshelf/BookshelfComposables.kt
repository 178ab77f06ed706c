/*
 * Holds a shared Compose lambda that draws the backward vector drawable as a 14 dp icon, centred
 * and tinted with the theme's iconTint colour.
 */
package bookshelf

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import theme.iconTint
import net.britefen.reader.R

/**
 * The content is a BoxScope receiver lambda, which is what makes Modifier.align(Alignment.Center)
 * available, so it can only be placed where a Box scope is supplied. The null content description
 * leaves the icon without a spoken label.
 */
internal object BookshelfComposables {

    /**
     * 返回按钮图标内容。
     */
    val iconContent: @Composable BoxScope.() -> Unit = {
        Icon(
            ImageVector.vectorResource(R.drawable.backward),
            null,
            Modifier.align(Alignment.Center).size(14.dp),
            MaterialTheme.colorScheme.iconTint
        )
    }
}
