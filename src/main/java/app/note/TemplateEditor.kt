/*
 * Switches a PanelManager into and out of template editing, and renames notes or templates.
 * createTemplate saves the open note when needed and remembers its path. It then either creates
 * and opens a new template note or opens an existing one, and sets WorkMode.templateEditing.
 * exitTemplateMode and cancelTemplateMode act only in that mode: they can save the template first,
 * and both return to WorkMode.normal, with exitTemplateMode also reopening the given note. The
 * property getters read through to the PanelManager on every access, so they follow whichever note
 * it currently has open.
 */
package app.note

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.XLog
import java.io.File

class TemplateEditor(private val panelManager: PanelManager) {

    val note: NoteSession
        get() = panelManager.getNote()

    val noteFileManager: NoteManager
        get() = panelManager.getNoteFileManager()

    val noteInfo: NoteInfo
        get() = panelManager.getNoteInfo()

    val notePath: String
        get() = panelManager.getNotePath()

    /**
     * Absolute path of the note that was open when createTemplate was last called.
     */
    var currentNotePath: String = ""
    val workMode: PanelManager.WorkMode
        get() = panelManager.getWorkMode()

    /**
     * 进入模板编辑状态
     * create 是否需要创建新模板
     * templatePath template 完整路径, create = true 时为 templateDir 路径
     * name create = true 时模板名称
     **/
    fun createTemplate(create: Boolean, templatePath: String?, name: String): Boolean {
        // 先保存当前笔记
        val noteFile = File(panelManager.getNotePath())
        // The current note is saved only if its file exists and it is dirty or has more than one
        // current page; a failed save aborts before anything changes.
        if (noteFile.exists()
            && (panelManager.isDirty() || panelManager.getCurrentPages().size > 1)
            && !noteFileManager.saveCurrentNote()) {
            return false
        }

        val templateFile: File
        currentNotePath = noteFile.absolutePath

        // Without templatePath, TEMPLATE_DIR is used; the directory is created if it is missing,
        // and the call fails if it still does not exist.
        val templateDir = templatePath ?: PanelManager.TEMPLATE_DIR
        templateFile = File(templateDir)

        if (!templateFile.exists()) {
            templateFile.mkdirs()
        }

        if (!templateFile.exists()) {
            XLog.error("template file not exists")
            return false
        }

        if (create) { // create newNote as template
            val newNote = noteFileManager.createNote(
                NoteInfo.NoteType.limited, templateDir, null, true
            ) ?: return false

            // The new template is written to its own path before it is opened, so openNote has a
            // file to read.
            if (!noteFileManager.saveNoteTo(newNote, newNote.notePath)) {
                return false
            }

            Thread.sleep(50)
			// If the open note is dirty again, it is saved before openNote switches away from it.
			if (panelManager.isDirty()) {
				noteFileManager.saveCurrentNote()
			}
            noteFileManager.openNote(newNote.notePath)
            // The name is set after openNote, so it lands on the newly opened template's info; it
            // is not saved here.
            noteInfo.name = name
        } else if (!noteFileManager.openNote(templateDir)) { // 从现有文件打开模板
            XLog.error("load template falied")
            return false
        } else {
            panelManager.loadNote(templateDir)
        }

        panelManager.setWorkMode(PanelManager.WorkMode.templateEditing)
        return true
    }

    fun exitTemplateMode(notePath: String, save: Boolean): Boolean {
        XLog.dbg("exit template mode: $notePath")
        if (workMode != PanelManager.WorkMode.templateEditing) {
            return false
        }

    	if (save) {
            // The template is saved to its current path before the given note is opened; the save
            // result does not affect the return value.
            noteFileManager.saveNoteTo(note, this.notePath)
    	}

        val result = noteFileManager.openNote(notePath)
		if (result) {
			panelManager.loadNote(notePath)
		}

        // The mode returns to normal even when reopening fails, and the return value then reports
        // false.
        panelManager.setWorkMode(PanelManager.WorkMode.normal)
        return result
    }

    fun cancelTemplateMode(save: Boolean): Boolean {
        if (workMode != PanelManager.WorkMode.templateEditing) {
            return false
        }

        if (save) {
            // As in exitTemplateMode, a failed save does not change the result, and the currently
            // loaded note is left open.
            noteFileManager.saveNoteTo(note, notePath)
        }

        panelManager.setWorkMode(PanelManager.WorkMode.normal)
        return true
    }

    fun getNoteName(path: String): String? {
        val noteFile = File(path)
        // A directory path is treated as a template dir and named after its folder; otherwise the
        // name comes from the note info, or null if that cannot be read.
        if (noteFile.isDirectory) { // template dir
            return noteFile.name
        }

        val noteInfo = panelManager.getNoteInfo(path)
        if (null == noteInfo) {
            return null
        }

        return noteInfo.name
    }

    fun renameNote(path: String, newName: String): Boolean {
		var info: NoteInfo?

        if (workMode == PanelManager.WorkMode.templateEditing && path == notePath) {
            info = noteInfo
        } else {
			info = panelManager.getNoteInfo(path)
        }

        if (null == info) {
            return false
        }

        info.name = newName
        return panelManager.updateNoteInfo(info, path)
    }
}
