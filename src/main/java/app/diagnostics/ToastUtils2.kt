/*
 * Shows a short-duration toast message from any Context receiver.
 */
package app.diagnostics

import android.content.Context
import android.widget.Toast

object ToastUtils2 {
    fun Context.showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
