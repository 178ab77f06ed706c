/*
 * Draws a horizontally scrollable breadcrumb bar for a bookshelf folder. BookshelfPathBar places a
 * Row at the start of its box and passes the current folder to PathNode. PathNode climbs the
 * parent chain by recursion, so ancestors come first and the path reads from the root on the left
 * to the current folder on the right. Each node is a rounded chip that passes its folder to the
 * click callback, and the chip equal to the folder the bar was given uses the selected style.
 */
package bookshelf

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import net.britefen.reader.R
import theme.onSecondaryContainer
import theme.pathText
import theme.pathTextSelected
import theme.primaryContainer
import theme.secondaryContainer

@Composable
fun BoxScope.BookshelfPathBar(
    currFolder: BookshelfFolder?,
    rootName: String,
    parentFolderName: String = rootName,
    onClick: (BookshelfFolder) -> Unit
) {
    // The scroll position is remembered across recompositions, so a long path keeps the offset the
    // user scrolled to.
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .horizontalScroll(scrollState),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        if (currFolder != null) {
            // The same folder is passed as both the start node and the highlight target, so only
            // the last chip is selected; for A > B > C the bar shows rootName, B, C with C
            // highlighted.
            PathNode(currFolder, currFolder, rootName, onClick)
        } else {
            // Without a current folder a single node with the given name is shown
            val temp = BookshelfFolder(name = parentFolderName)
            // The placeholder node gets an empty click handler, so tapping it does nothing.
            PathNode(temp, temp, parentFolderName) {}
        }
    }
}

@Composable
private fun PathNode(
    currFolder: BookshelfFolder,
    parentFolder: BookshelfFolder?,
    rootFolderName: String,
    onNavigateTo: (BookshelfFolder) -> Unit
) {
    val parent = currFolder.parent
    // Recursing before this node's own chip is emitted puts all of its ancestors to its left.
    if (parent != null) PathNode(parent, parentFolder, rootFolderName, onNavigateTo)
    if (parent != null) { // 不显示根目录文件夹图标
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.path_splitter),
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = MaterialTheme.colors.primaryContainer
        )
    }
    // The topmost folder shows the caller's root name instead of its own display name.
    val text = if (parent == null) rootFolderName else currFolder.displayName
    val textColor =
        if (currFolder == parentFolder) MaterialTheme.colors.primary else MaterialTheme.colors.onSecondaryContainer
    val textStyle =
        if (currFolder == parentFolder) MaterialTheme.typography.pathTextSelected else MaterialTheme.typography.pathText
    Box(
        modifier = Modifier
            .wrapContentSize()
            .clip(CircleShape)
            .clickable { onNavigateTo(currFolder) }
            .background(MaterialTheme.colors.secondaryContainer)
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(
            text,
            modifier = Modifier.align(Alignment.Center),
            color = textColor,
            softWrap = false,
            maxLines = 1,
            style = textStyle
        )
    }
}
