package net.britefen.reader.ui

import android.content.Context
import android.widget.EditText
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** The EditText behind LineEditText and MultilineEditText. */
class EditableTextField(context: Context) : EditText(context) {
    companion object {
        /** A field whose selection is drawn in [highlight]. */
        fun create(context: Context, highlight: Color) = EditableTextField(context).apply {
            highlightColor = highlight.toArgb()
        }
    }
}
