/*
 * Small XML helpers. forEachChild walks a pull parser from a group's start tag to its end tag. The
 * other functions convert comma-separated floats and clean up hex text.
 */
package app.diagnostics

import org.xmlpull.v1.XmlPullParser

fun forEachChild(
    parser: XmlPullParser,
    groupTag: String,
    childTags: Array<String>,
    childFound: (XmlPullParser) -> Unit
) {
    // Does nothing unless the parser sits on the group's start tag. Matching tags at any depth
    // inside the group are reported, and the walk stops at the first end tag with the group's
    // name.
    if (!(parser.getEventType() == XmlPullParser.START_TAG && parser.getName() == groupTag))
        return

    var event = parser.next()
    while (event != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG) {
            if (childTags.contains(parser.getName()))
                childFound(parser)
        } else if (event == XmlPullParser.END_TAG) {
            if (parser.getName() == groupTag)
                break
        }
        event = parser.next()
    }
}

/**
 * Any bad piece makes the result null: "1.5,2" gives [1.5, 2.0], "1,x" gives null, and "" gives
 * null.
 */
fun parseFloatArray(s: String): FloatArray? {
    val values: List<String> = s.split(",")
    val result = FloatArray(values.size)
    for (k in values.indices) {
        val value = values[k].toFloatOrNull()
        if (value != null)
            result[k] = value
        else
            return null
    }
    return result
}

fun normalizeHex(s: String): String {
    // Keeps only digits, commas and the letters a to f, all in lower case.
    val regex = Regex("[^0-9,a-f]", RegexOption.IGNORE_CASE)
    return regex.replace(s.lowercase(), "")
}

fun joinFloats(fs: FloatArray): String {
    return fs.joinToString(",")
}
