/*
 * Callback for an ExcerptedImage's file name and bitmap changes, each given its old and new
 * values.
 */
package excerpt

import android.graphics.Bitmap

interface ExcerptedImageListener {
    fun onFileNameChanged(oldValue: String?, newValue: String?)
    fun onContentChanged(oldValue: Bitmap?, newValue: Bitmap?)
}
