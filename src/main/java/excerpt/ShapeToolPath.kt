/*
 * Holds a located shape's note session, note metadata, page, material and material index; each may
 * be null.
 */
package excerpt

import app.note.NoteSession
import com.obtenor.paint.core.Page
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.gson.NoteInfo

data class ShapeToolPath(
    var note: NoteSession? = null,
    var noteInfo: NoteInfo? = null,
    var page: Page? = null,
    var material: Material? = null,
    var materialIndex: Int? = null,
)
