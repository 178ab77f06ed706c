/*
 * Builds an alert with the scan hint and a checkbox, and runs the stored callback for whichever
 * button is pressed; isCheckBoxChecked reads the box's current state.
 */
package dialog

import android.app.AlertDialog
import android.widget.CheckBox
import com.obtenor.paint.core.PanelManager
import net.britefen.reader.R

/** Asks whether to OCR-scan a document page, with a "never for this document" box. */
class DocResItem(private val manager: PanelManager) {
    private val checkBox = CheckBox(manager.context).apply { setText(R.string.never_scan_for_this) }
    /**
     * Both callbacks do nothing until set, and the button lambdas read these fields at click time,
     * so a listener set after show still takes effect.
     */
    private var onPositive: () -> Unit = {}
    private var onNegative: () -> Unit = {}
    val isCheckBoxChecked: Boolean get() = checkBox.isChecked

    fun setPositiveListener(listener: () -> Unit) {
        onPositive = listener
    }

    fun setNegativeListener(listener: () -> Unit) {
        onNegative = listener
    }

    fun show() {
        AlertDialog.Builder(manager.context).setMessage(R.string.scan_ocr_hint).setView(checkBox)
            .setPositiveButton(R.string.doc_ocr_hint_cancel) { _, _ -> onPositive() }
            .setNegativeButton(R.string.doc_ocr_hint_scan) { _, _ -> onNegative() }
            .show()
    }
}
