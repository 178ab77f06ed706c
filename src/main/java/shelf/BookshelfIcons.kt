/*
 * Loads the bookshelf item's more-button drawable as a Painter, which painterResource allows only
 * during composition.
 */
package shelf

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import net.britefen.reader.R

object BookshelfIcons {
    @Composable
    fun more(): Painter = painterResource(R.drawable.bookshelf_item_more_button)
}
