/*
 * Carries a panel manager, a read-only flag and mutable link text and info.
 */
package app.note

import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.LinkInfo

class LinkSession(val panelManager: PanelManager, val readOnly: Boolean) {

    var linkText: String? = null
    var linkInfo: LinkInfo? = null

}
