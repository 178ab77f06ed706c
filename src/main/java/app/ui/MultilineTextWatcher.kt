/*
 * Copies each user edit of a multiline field into the shared Compose text state and then calls
 * onChanged. Changes made while isUpdating is raised are skipped.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 多行文本监听器
 */
internal class MultilineTextWatcher(
    private val textState: MutableState<String>,
    private val isUpdating: AtomicBoolean,
    private val onChanged: (String) -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, s2: Int) {}
    override fun afterTextChanged(s: Editable?) {
        if (isUpdating.get()) return
        s?.toString()?.let {
            // The state is written before onChanged, so the next sync finds equal text and does
            // not set it back.
            textState.value = it
            onChanged(it)
        }
    }
}
