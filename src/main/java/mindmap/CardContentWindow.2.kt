package mindmap

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import excerpt.ExcerptedItem
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

class CardContentWindow {

    /**
     * Serves as the lazy column's content: a placeholder row without a card, otherwise one
     * draggable row per item.
     */
    private inner class LazyListBuilder(
        private val mindCard: MindCard?,
        private val reorderState: ReorderableLazyListState,
    ) : (LazyListScope) -> Unit {
        override fun invoke(lazyColumn: LazyListScope) {
            when (mindCard) {
                // Without a card, a single placeholder item is shown
                null -> {
                    lazyColumn.item {
                        val placeholderText = stringResource(R.string.reader_title)
                        // Remembered so recomposition reuses one placeholder instance.
                        val placeholderItem = remember { ExcerptedItem(text = placeholderText) }
                        ExcerptedItemRow(null, 0, placeholderItem, false, null)
                    }
                }

                else -> {
                    // Read once so count, keys and rows all index the same list.
                    val list = mindCardItemListBridge
                    // Item ids key the rows so state follows items when they move; duplicate ids
                    // would make the lazy list throw.
                    lazyColumn.items(
                        count = list.size,
                        key = { index: Int -> list[index].id },
                        contentType = { index: Int -> list[index].let { null } },
                    ) { index: Int ->
                        val item = list[index]
                        // This key must equal the list key so the reorder state can match a
                        // dragged item to its row.
                        ReorderableItem(reorderState, key = item.id) { isDragging ->
                            ItemRow(
                                item = item,
                                wCardId = mindCard.wCardId,
                                siblingIndex = index,
                                reorderState = reorderState,
                                isDragging = isDragging,
                            )
                        }
                    }
                }
            }
        }
    }
}
