/*
 * A shelf entry that shows an optional icon with a text, kept as the item's name; its own XML read
 * and write overrides do nothing.
 */
package bookshelf

import androidx.compose.ui.graphics.vector.ImageVector
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

internal class HintItem(val icon: ImageVector?, hintText: String) : BookshelfItem(name = hintText) {

    override fun readFromXml(parser: XmlPullParser) {
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
    }
}
