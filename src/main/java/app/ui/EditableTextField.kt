/*
 * Wraps a platform text field in Compose, both as a single-line pill with an edit icon and as a
 * full-width multiline field. Each composable keeps its own text, editing and focus-request state.
 * The AndroidView factory builds and styles the field once and attaches a watcher and a focus
 * listener. The update block then pushes text, enabled, color and the focus request into the view
 * on each recomposition that changed them. An AtomicBoolean is raised around every push so the
 * watcher ignores text set by code, and only user edits reach textState and onTextChanged.
 */
package app.ui

import android.os.Build
import android.text.InputType
import android.widget.TextView
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.roundToInt
import net.britefen.reader.ui.EditableTextField
import theme.disabledEditIconColor
import theme.disabledEditTextColor
import theme.editIconColor
import theme.editTextColor
import theme.fieldBackground
import app.diagnostics.InputMethodUtils
import app.diagnostics.DimensionUtils.dpToPx
import app.diagnostics.DimensionUtils.pxToDp

/**
 * 单行可编辑文本（带编辑按钮）
 *
 * @param value 变化时取消焦点请求
 * @param text 文本内容
 * @param enabled 是否可编辑
 * @param onTextChanged 文本变化回调
 */
@Composable
fun LineEditText(
    value: Any? = null,
    text: String,
    enabled: Boolean = true,
    onTextChanged: (String) -> Unit,
) {
    val context = LocalContext.current
    // 左侧内边距随字号换算结果变化，最小 4dp
    val startPadding = max((pxToDp(dpToPx(13f, context), context) + 8f) / 1.5f, 4f)
    Row(
        modifier = Modifier
            .wrapContentWidth()
            .height(IntrinsicSize.Max)
            .clip(CircleShape)
            .background(MaterialTheme.colors.fieldBackground)
            .padding(start = startPadding.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // isEditingState mirrors the view's real focus and is set only by the focus listener;
        // isFocusState is the requested focus that update applies to the view.
        var isEditingState by remember { mutableStateOf(false) }
        var isFocusState by remember { mutableStateOf(false) }
        // Holds the latest text from either the caller or the user; update copies it into the
        // view.
        val textState = remember { mutableStateOf(text) }

        // 当外部 text 变化时，更新内部状态
        remember(text) {
            // remember runs its block only on first composition and when the key changes, so a new
            // caller text overwrites local edits once rather than on every recomposition; the
            // returned false is unused.
            textState.value = text
            false
        }

        // 当 value 变化时，取消焦点请求
        remember(value) {
            // With the request dropped while focused, update sees false against hasFocus() true
            // and calls clearFocus, which fires the focus listener and hides the keyboard.
            if (isEditingState) {
                isFocusState = false
            }
            false
        }

        // The watcher checks this flag and returns early, so text set by syncEditText is not
        // echoed back to onTextChanged.
        val isUpdating = remember { AtomicBoolean(false) }
        val cursorColor = MaterialTheme.colors.primary
        val textColor by animateColorAsState(
            if (enabled) MaterialTheme.colors.editTextColor else MaterialTheme.colors.disabledEditTextColor
        )

        // The watcher, made once in factory, calls the latest onTextChanged the caller passed.
        val currentOnTextChanged by rememberUpdatedState(onTextChanged)
        // The factory runs once per view, so the listeners are attached once; update re-runs when
        // textState, textColor or isFocusState change, or when enabled changes.
        AndroidView(
            factory = { ctx ->
                val field = EditableTextField.create(ctx, cursorColor.copy(alpha = 0.4f))
                styleEditText(field, true, null, cursorColor)
                isUpdating.set(true)
                syncEditText(field, textState.value, enabled, textColor, isFocusState)
                isUpdating.set(false)
                // 设置文本变化监听器
                field.addTextChangedListener(
                    SingleLineTextWatcher(
                        textState = textState,
                        isUpdating = isUpdating,
                        onChanged = { currentOnTextChanged(it) }
                    )
                )
                field.setOnFocusChangeListener { v, hasFocus ->
                    isEditingState = hasFocus
                    // Keeping the request equal to the real focus stops the next update from
                    // pulling focus back after the user leaves the field.
                    isFocusState = hasFocus
                    if (!hasFocus) {
                        InputMethodUtils.hideSoftInput(v)
                    }
                }
                field
            },
            modifier = Modifier.wrapContentHeight().weight(1f),
            update = { view ->
                isUpdating.set(true)
                syncEditText(view, textState.value, enabled, textColor, isFocusState)
                isUpdating.set(false)
            }
        )

        // The icon follows the real focus, not the request.
        val icon = if (isEditingState) {
            ImageVector.vectorResource(id = 2131230928)
        } else {
            ImageVector.vectorResource(id = 2131231070)
        }
        // Editing is checked first, so a focused field shows the primary color even when enabled
        // is false.
        val iconTint = if (isEditingState) {
            MaterialTheme.colors.primary
        } else if (enabled) {
            MaterialTheme.colors.editIconColor
        } else {
            MaterialTheme.colors.disabledEditIconColor
        }
        val iconSize = dimensionResource(id = 2131165670)
        ClickableIcon(
            icon,
            size = iconSize,
            tint = iconTint,
            onClick = {
                if (enabled) {
                    // The request is set opposite to the real focus. An unfocused field gets true,
                    // so update calls requestFocus and shows the keyboard. A focused field gets
                    // false, so update clears focus. Clicks do nothing when disabled.
                    isFocusState = !isEditingState
                }
            }
        )
    }
}

/**
 * 多行可编辑文本字段（可选择文字）
 *
 * 功能：
 * - 支持多行文本编辑和选择
 * - 自适应外部文本状态变化
 * - 控制编辑状态、焦点状态和软键盘显示
 *
 * @param value 变化时取消焦点请求
 * @param text 文本内容
 * @param style 文本样式
 * @param enabled 是否可编辑
 * @param onTextChanged 文本变化回调
 */
@Composable
fun MultilineEditText(
    value: Any? = null,
    text: String,
    style: TextStyle? = null,
    enabled: Boolean = true,
    onTextChanged: (String) -> Unit,
) {
    // The same state and sync scheme as LineEditText, without the icon row.
    var isEditingState by remember { mutableStateOf(false) }
    var isFocusState by remember { mutableStateOf(false) }
    val textState = remember { mutableStateOf(text) }

    // 当外部 text 变化时，更新内部状态
    remember(text) {
        textState.value = text
        false
    }

    // 当 value 变化时，取消焦点请求
    remember(value) {
        if (isEditingState) {
            isFocusState = false
        }
        false
    }

    val isUpdating = remember { AtomicBoolean(false) }
    val cursorColor = MaterialTheme.colors.primary
    // A specified style color wins over the enabled and disabled theme colors, so a styled field
    // keeps its color when disabled.
    val textColor by animateColorAsState(
        style?.color?.takeIf { it.isSpecified }
            ?: if (enabled) MaterialTheme.colors.editTextColor else MaterialTheme.colors.disabledEditTextColor
    )

    // The watcher, made once in the factory, always calls the latest onTextChanged.
    val currentOnTextChanged by rememberUpdatedState(onTextChanged)
    AndroidView(
        factory = { ctx ->
            val field = EditableTextField.create(ctx, cursorColor.copy(alpha = 0.4f))
            styleEditText(field, false, style, cursorColor)
            isUpdating.set(true)
            syncEditText(field, textState.value, enabled, textColor, isFocusState)
            isUpdating.set(false)
            // 设置文本变化监听器
            field.addTextChangedListener(
                MultilineTextWatcher(
                    textState = textState,
                    isUpdating = isUpdating,
                    onChanged = { currentOnTextChanged(it) }
                )
            )
            field.setOnFocusChangeListener { v, hasFocus ->
                isEditingState = hasFocus
                isFocusState = hasFocus
                if (!hasFocus) {
                    InputMethodUtils.hideSoftInput(v)
                }
            }
            field
        },
        modifier = Modifier.fillMaxWidth().wrapContentHeight(),
        update = { view ->
            isUpdating.set(true)
            syncEditText(view, textState.value, enabled, textColor, isFocusState)
            isUpdating.set(false)
        }
    )
}

/**
 * 设置编辑文本样式
 */
private fun styleEditText(view: TextView, singleLine: Boolean, style: TextStyle?, color: Color) {
    val context = view.context
    if (singleLine) {
        view.isSingleLine = true
    } else {
        view.isSingleLine = false
        // Only the multiline path sets inputType, with the multi-line flag so Enter inserts a
        // newline.
        view.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    }

    // Only the number is taken, and TextView.textSize reads it as sp. It falls back to 13 without
    // a style or a size.
    val fontSize = style?.fontSize?.takeIf { it.isSpecified }?.value ?: 13f
    view.textSize = fontSize
    view.textAlignment = TextView.TEXT_ALIGNMENT_TEXT_START

    // 设置行高
    val lineHeight = style?.lineHeight?.takeIf { it.isSpecified }?.value ?: 16f
    // The line height number is converted as dp whatever its unit, so the 16 fallback becomes
    // dpToPx(16) rounded to whole pixels.
    view.setLineHeight(dpToPx(lineHeight, context).roundToInt())

    // 底部去边框
    view.background = null
    view.setPadding(0, 0, 0, 0)

    // 自定义手柄颜色
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val paintColor = android.graphics.PorterDuffColorFilter(
            color.toArgb(),
            android.graphics.PorterDuff.Mode.SRC_IN
        )
        view.textCursorDrawable?.setColorFilter(paintColor)
        view.textSelectHandle?.colorFilter = paintColor
        view.textSelectHandleLeft?.colorFilter = paintColor
        view.textSelectHandleRight?.colorFilter = paintColor
    }

    // 选区高亮
    view.highlightColor = color.copy(alpha = 0.4f).toArgb()
}

/**
 * 同步文本更新和焦点状态
 */
private fun syncEditText(
    view: TextView,
    text: String?,
    enabled: Boolean?,
    color: Color?,
    isFocusRequested: Boolean?
) {
    // A null argument leaves that property untouched.
    if (enabled != null && enabled != view.isEnabled) {
        view.isEnabled = enabled
    }
    if (color != null) {
        view.setTextColor(color.toArgb())
    }
    // If the view already holds the text, as after a user edit already copied into textState, this
    // is skipped and the cursor stays put. setTextKeepState also keeps the selection.
    if (text != null && text != view.text.toString()) {
        view.setTextKeepState(text)
    }
    // Acting only when the request differs from hasFocus() stops each recomposition from calling
    // requestFocus and showSoftInput again.
    if (isFocusRequested != null && isFocusRequested != view.hasFocus()) {
        if (isFocusRequested) {
            view.requestFocus()
            InputMethodUtils.showSoftInput(view)
        } else {
            view.clearFocus()
        }
    }
}
