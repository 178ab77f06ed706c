/*
 * Undoable style change for MultiText materials. It holds a single text with old and new info,
 * plus lists texts, beforeInfos and infos filled by getInfosBefore and getInfosAfter. redo applies
 * the new infos and undo the old ones, first to the single text and then to each listed text,
 * returning the union of bounds. Infos are matched to texts by index, so getInfosBefore must run
 * before the change and getInfosAfter after it, over lists with the same MultiText order.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.MultiText
import com.obtenor.paint.gson.material.MultiTextInfo

class UpdateTextStyleAction : Action {

    companion object {

        /**
         * Builds the action and attaches the manager, but does not apply the change.
         */
        fun addAction(
            manager: PanelManager,
            page: Page,
            text: MultiText,
            beforeInfo: MultiTextInfo,
            afterInfo: MultiTextInfo
        ): UpdateTextStyleAction {
            val action = UpdateTextStyleAction(text, beforeInfo, afterInfo)

            action.setPanelManager(manager)
            return action
        }

    }

    private var text: MultiText? = null;

    private var texts = arrayListOf<MultiText>()
    private var infos = arrayListOf<MultiTextInfo>()

    private var info: MultiTextInfo? = null;
    private var beforeInfo: MultiTextInfo? = null;
    private var beforeInfos = arrayListOf<MultiTextInfo>()

    constructor()

    constructor(text: MultiText, info: MultiTextInfo) {
        this.info = info
        this.beforeInfo = text.textInfo;
        this.text = text
    }

    constructor(text: MultiText, oldInfo: MultiTextInfo, newInfo: MultiTextInfo) {
        this.info = newInfo
        this.beforeInfo = oldInfo
        this.text = text
    }

    override fun onTouch(manager: PanelManager?, event: MotionEvent?): Boolean {
        return false
    }

    override fun doAction(manager: PanelManager, material: Material) {
        // Applies the new style through redo, ignoring the returned dirty rect.
        redo(manager)
    }

    override fun redo(manager: PanelManager): Rect {
        val rect = Rect()

        text?.let {
            rect.union(it.rect())
            // text is set only by constructors that also set info, so the single-text path has an
            // info to apply.
            it.updateTextInfo(this.info!!)
            rect.union(it.rect())
        }

        texts.forEachIndexed { index, material ->
            rect.union(material.rect())
            // If infos is shorter than texts, the extra texts keep their style but still add their
            // bounds to the dirty rect.
            infos.getOrNull(index)?.let { info ->
                material.updateTextInfo(info)
            }
            rect.union(material.rect())
        }

        return rect
    }

    override fun undo(manager: PanelManager): Rect {
        val rect = Rect()

        text?.let {
            rect.union(it.rect())
            it.updateTextInfo(this.beforeInfo!!)
            rect.union(it.rect())
        }

        texts.forEachIndexed { index, material ->
            rect.union(material.rect())
            beforeInfos.getOrNull(index)?.let { info ->
                material.updateTextInfo(info)
            }
            rect.union(material.rect())
        }

        return rect
    }

    override fun free() {
        this.text = null;
        super.free();
    }

    fun getInfosBefore(list: List<Material>) {
        this.beforeInfos.clear();
        // texts is rebuilt only here, so this call decides which materials the list path touches.
        this.texts.clear();
        list.forEach {
            if (it is MultiText) {
                this.texts.add(it)
                this.beforeInfos.add(it.textInfo)
            }
        }
    }

    fun getInfosAfter(list: List<Material>) {
        this.infos.clear();
        list.forEach {
            // Non-MultiText entries are skipped just as in getInfosBefore, so equal lists give
            // matching indexes.
            if (it is MultiText) {
                this.infos.add(it.textInfo)
            }
        }
    }

}
