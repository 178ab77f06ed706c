/*
 * Undoable deletion of a tree card that also relinks the card's tree children to its parent. At
 * construction it builds one LinkCardAction for each out-link whose appearance is a NodeBase,
 * keyed by that out-link. undoDelete and redoDelete run the base deletion first and, only when it
 * succeeds, undo or redo each mapped child action. undo and redo then post the UI update to the
 * main thread.
 */
package mindmap2

import app.scheduling.ParallelUtils
import actions2.DeleteCardAction
import actions2.LinkCardAction
import app.rallara.NodeBase
import app.rallara.TreeCardInteraction
import mindmap.MindCard
import mindmap.MindLink

open class DeleteCardInTreeAction(cardToDelete: MindCard) : DeleteCardAction(cardToDelete){
	val childActions: MutableMap<MindLink, LinkCardAction> = createChildActions()

	/* 级联恢复 */
	override fun undo() {
		if(undoDelete()) ParallelUtils.launchMain { updateAfterUndo() }
	}
	/* 级联删除 */
	override fun redo() {
		if(redoDelete()) ParallelUtils.launchMain { updateAfterRedo() }
	}
	/* 级联恢复 */
	override fun undoDelete(): Boolean {
		val result = super.undoDelete()
		if (result) undoAll()
		return result
	}
	/* 级联删除 */
	override fun redoDelete(): Boolean {
		val result = super.redoDelete()
		if (result) redoAll()
		return result
	}
	fun redoAll() {
		card.outLinks.forEach {
			childActions[it]?.redo() //处理子孙
		}
	}
	fun undoAll() {
		card.outLinks.forEach {
			childActions[it]?.undo() // 处理子孙
		}
	}
	/* 为每条树出边生成把子节点连接到父节点的动作 */
	fun createChildActions(): MutableMap<MindLink, LinkCardAction> {
		val childActions: MutableMap<MindLink, LinkCardAction> = HashMap()

		val style = card.style
		if (style is TreeCardInteraction) {
			var fromCard =style.findNextCard() // 查找父节点, 给出边的创建
			val oldInIndex = style.findVisibleChildIndex()
			var fromIndex = card.inLinks.getOrNull(oldInIndex)?.let { // 给出边的顺序
				fromCard?.outLinks?.indexOf(it)
			}?:let {
				parentMap?.nonSourceLinks?.indexOfFirst { it.targetCard == card }?.takeIf { it >= 0 }
			}?:Integer.MAX_VALUE
			for (outLink in card.outLinks){ // 变出边的增量
				val appearance = outLink.appearance
				if (appearance is NodeBase) { // 仅仅通过树创建的节点
					val link = MindLink(parentMap)
					if(fromCard != null) {
						fromCard.copyLinkStateTo(link,false)
					} else {
						link.resetExtension(false)
					}

					val toCard = outLink.targetCard
					val toIndex = (toCard?.inLinks?.indexOf(outLink))?: Integer.MAX_VALUE
					val actionChild = LinkCardAction(link, fromCard, fromIndex, toCard, toIndex)
					childActions[outLink] = actionChild
					// MAX_VALUE is kept as is rather than incremented into overflow. Otherwise
					// each child takes the next slot after the previous one, for example 3, 4, 5.
					if(fromIndex < Integer.MAX_VALUE){
						++fromIndex
					}
				}
			}
		}

		return childActions
	}
}
