/*
 * Callback told the previous and new text of watched string content.
 */
package excerpt

interface ContentListener {

	fun onTextChanged(
		oldText:String,
		newText:String)
}
