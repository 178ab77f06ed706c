/*
 * Undoable edit of a Text material's content, keeping the target Text, the new content and the
 * previous content. redo and undo call updateText with one of the two strings and return the union
 * of the text's bounds before and after. After loading, linkMaterial resolves the single stored
 * material id back to the Text, and readObject reads the two strings only from streams at
 * TEXT_VERSION or later.
 */
package com.obtenor.paint.action

import android.graphics.Rect
import android.view.MotionEvent
import binary.DataReader
import binary.DataWriter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class UpdateTextAction : Action {

    private var text: Text? = null;
    private var content: String? = null;
    private var beforeContent: String? = null

    constructor()

    /**
     * beforeContent is read from the text now, so this must be built before the text is changed.
     */
    constructor(text: Text, content: String) {
        this.content = content
        this.beforeContent = text.content
        this.text = text
    }

    constructor(text: Text, oldText: String, newText: String) {
        this.content = newText
        this.beforeContent = oldText
        this.text = text
    }

    override fun getAllMaterials(): List<Material> {
        val list = arrayListOf<Material>()
        if (text != null) {
            list += text!!
        }
        return list
    }

    override fun onTouch(manager: PanelManager, event: MotionEvent): Boolean {
        return false
    }

    override fun linkMaterial(lists: List<Material>) {
        // Exactly one stored id is needed, and any other count leaves text null.
        if (this.mMaterialIdList.size == 1) {
            try {
                val id = mMaterialIdList[0]
                for (item in lists) {
                    if (id == item.id) {
                        // Stops at the first material whose id matches, and a failed cast is
                        // caught so text stays null.
                        text = item as Text
                        break
                    }
                }
            } catch (e: ClassCastException) {
                XLog.error("InsertImageAction: not Image")
            }
        } else {
            XLog.error("InsertImageAction: list not 1, is ${this.mMaterialIdList.size}")
        }
    }

    override fun doAction(manager: PanelManager, material: Material) {
        if (text != null && content != null) {
            text!!.updateText(content!!)
        }
    }

    /**
     * Rebuilds materials from text so the written ids point at the edited Text. The new and the
     * old text follow the base data; streams older than TEXT_VERSION have neither.
     */
    override fun writeObject(writer: DataWriter): Boolean {
        materials.clear()
        materials.add(text)
        // Raises older versions to TEXT_VERSION so the two strings written below are read back,
        // and keeps any higher version as it is.
        if (serialVersionUID < TEXT_VERSION) {
            serialVersionUID = TEXT_VERSION
        }
        super.writeObject(writer)
        Utils.writeOutputStreamString(writer, content)
        Utils.writeOutputStreamString(writer, beforeContent)
        return true
    }

    override fun readObject(reader: DataReader): Boolean {
        val result = super.readObject(reader)
        // Older streams leave content and beforeContent null, so redo and undo then return an
        // empty rect.
        if (readVersionId >= TEXT_VERSION) {
            content = Utils.readInputStreamString(reader)
            beforeContent = Utils.readInputStreamString(reader)
        }
        return result
    }

    override fun redo(manager: PanelManager): Rect {
        val rect = Rect()
        // Without a target or new content nothing changes, and the empty rect means nothing is
        // repainted.
        if (text == null || content == null) {
            return rect
        }

        text?.let {
            rect.union(it.rect())
            it.updateText(this.content!!)
            rect.union(it.rect())
        }

        return rect
    }

    override fun undo(manager: PanelManager): Rect {
        val rect = Rect()
        // Undo needs beforeContent rather than content, so it guards that field instead.
        if (text == null || beforeContent == null) {
            return rect
        }

        text?.let {
            rect.union(it.rect())
            it.updateText(this.beforeContent!!)
            rect.union(it.rect())
        }

        return rect
    }

    override fun free() {
        // Drops the Text reference before the base class frees its own state.
        this.text = null;
        super.free();
    }

    companion object {
        private const val TEXT_VERSION = 20190501L
    }

}
