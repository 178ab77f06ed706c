/*
 * Deletes a root card and its tree descendants by keeping one DeleteCardInTreeAction per card,
 * rebuilt on each redo.
 */
package mindmap2

import actions2.DeleteCardAction
import app.rallara.TreeCardInteraction
import app.diagnostics.UniqueArrayList
import mindmap.MindCard

class DeleteRootAction(rootToDelete: MindCard) : DeleteCardAction(rootToDelete) {
	val actions: UniqueArrayList<DeleteCardInTreeAction> = UniqueArrayList()

	override fun freeUndo() {
		actions.forEach {
			it.freeUndo()
		}
	}
	override fun undoDelete(): Boolean {
		// Undone in reverse collection order, so the root, added last, is restored before its
		// descendants.
		for(i in (actions.size - 1) downTo 0) {
			actions.getOrNull(i)?.undoDelete()
		}
		return true
	}
	override fun redoDelete(): Boolean {
		actions.clear()
		collectActions(card)
		return true
	}
	/* 先收集子孙的删除动作，再删除自身 */
	open fun collectActions(cardToCollect: MindCard) {
		if(cardToCollect.style !is TreeCardInteraction) return

		// Children are collected before the card itself, so each descendant's deletion runs before
		// its parent's.
		for (i in cardToCollect.outLinks.size - 1 downTo 0) {
			cardToCollect.outLinks.getOrNull(i)?.targetCard?.let{ collectActions(it) }
		}
		val action = DeleteCardInTreeAction(cardToCollect)
		action.redoDelete() // 生成删除命令
		actions.add(action)
	}
}
