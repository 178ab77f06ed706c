/*
 * Shows the usage-agreement prompt as a screen mask, stores the user's choice in shared
 * preferences and then routes the app. register() adds it to the toast host, ContentOnMask
 * composes the layout, and a button tap saves the choice and calls dismiss(). When the content
 * leaves composition, the dispose handler removes the mask and opens the bookshelf if the stored
 * flag is true, otherwise exits the app. The dialog first lays out at a fixed width with unbounded
 * height, then resizes itself to fit the root.
 */
package net.britefen.reader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.core.content.edit
import app.diagnostics.applyIf
import app.storage.Screen
import net.britefen.reader.sidefeature.AgreementWindow.AgreementType
import theme.dialogBody
import theme.linkText
import theme.primaryText
import app.ui.DialogScaffold
import app.ui.HintDialog
import app.ui.ScreenMask
import app.ui.ScreenMaskManager

/**
 * 提示对话框（遮罩组件）
 * 
 * 显示使用协议和隐私政策的提示对话框。
 * 
 */
class UseHintDialog(private var context: Context? = null) : ScreenMask {
    /**
     * Set true when the layout first composes and false after dismiss or disposal; drives the
     * dialog border.
     */
    private val visible = mutableStateOf(false)
    /**
     * Backing state for alpha, so changes made through the ScreenMask property recompose the mask.
     */
    private val alphaState = mutableStateOf(0f)

    override var alpha: Float
        get() = alphaState.value
        set(value) { alphaState.value = value }

    /**
     * No state is kept about the manager; removal goes through MainActivity.getToastHost()
     * instead.
     */
    override fun attachManager(mask: ScreenMaskManager) {
        // Nothing to do when attached to a manager.
    }

    @Composable
    override fun ContentOnMask(scope: BoxScope) {
        scope.HintDialogLayout()
    }

    @Composable
    fun BoxScope.HintDialogLayout() {
        // Keyed on the scope, so it runs once per entry into composition.
        LaunchedEffect(this) {
            visible.value = true
        }

        val contentPadding = PaddingValues(dimensionResource(2131165340), dimensionResource(2131165341))
        val spacing = dimensionResource(2131165380)
        // Starting width before any measurement; onGloballyPositioned replaces it after the first
        // layout.
        val initialWidth = with(LocalDensity.current) { 650.sp.toPx() }
        var dialogWidth by remember { mutableStateOf(initialWidth) }
        val dialogWidthDp = with(LocalDensity.current) { dialogWidth.toDp() }
        // NaN means the dialog height is not limited
        var dialogHeight by remember { mutableStateOf(Float.NaN) }
        val density = LocalDensity.current
        // The 0.dp branch is never applied, because the height modifier below is skipped while the
        // height is NaN.
        val dialogHeightDp = if (!dialogHeight.isNaN()) {
            with(density) { dialogHeight.toDp() }
        } else {
            0.dp
        }

        // Button index 0 is the first text and maps to decline, index 1 to accept; the background
        // is dropped while the height is unbounded.
        DialogScaffold(
            showDialogBorder = isVisible(),
            titles = listOf(stringResource(2131820963)),
            titleIsHighlight = listOf(true),
            buttonTexts = listOf(stringResource(2131820962), stringResource(2131820961)),
            buttonsHighlight = listOf(HintDialog.ButtonStyle.NORMAL, HintDialog.ButtonStyle.HIGHLIGHT),
            noBackgroundColor = dialogHeight.isNaN(),
            modifier = Modifier
                .align(Alignment.Center)
                .width(dialogWidthDp)
                .applyIf(!dialogHeight.isNaN()) { height(dialogHeightDp) }
                .onGloballyPositioned {
                    val rootSize = it.findRootCoordinates().size.toSize()
                    val resources = context?.resources
                    // Without a context no clamping happens and the dialog keeps its starting
                    // width.
                    if (resources != null) {
                        // Keep the dialog within a fraction of the root size; widen it when it is too tall
                        val fraction = resources.getFraction(2131296259, 1, 1)
                        val maxWidth = rootSize.width * fraction
                        val maxHeight = rootSize.height * fraction
                        val measuredWidth = it.size.width.toFloat()
                        val measuredHeight = it.size.height.toFloat()
                        // Example with a 1000x2000 px root and fraction 0.8 (max 800x1600): a
                        // 600x1700 measure is too tall, so width becomes 720 and height is capped
                        // at 1600. On the next pass the measured height equals 1600, so >= keeps
                        // the cap while > stops further widening.
                        val targetWidth = if (measuredHeight > maxHeight) measuredWidth * 1.2f else measuredWidth
                        dialogWidth = targetWidth.coerceAtMost(maxWidth)
                        // NaN releases the height again once the content fits below the cap.
                        dialogHeight = if (measuredHeight >= maxHeight) maxHeight else Float.NaN
                    }
                },
            onButtonClick = { index ->
                when (index) {
                    0 -> decline()
                    1 -> accept()
                }
            },
            dialogPadding = contentPadding,
            dialogCornerRadius = spacing,
        ) {
            val content = stringResource(2131820960)
            val privacyPolicy = stringResource(2131820922)
            val userAgreement = stringResource(2131820924)
            val normalStyle = SpanStyle(
                color = MaterialTheme.colors.primaryText,
                fontSize = MaterialTheme.typography.dialogBody.fontSize,
                fontWeight = MaterialTheme.typography.dialogBody.fontWeight
            )
            val paragraphStyle = ParagraphStyle(
                textAlign = MaterialTheme.typography.dialogBody.textAlign,
                lineHeight = MaterialTheme.typography.dialogBody.lineHeight,
                lineHeightStyle = MaterialTheme.typography.dialogBody.lineHeightStyle
            )
            val linkStyle = SpanStyle(
                color = MaterialTheme.colors.linkText,
                fontSize = MaterialTheme.typography.dialogBody.fontSize,
                fontWeight = MaterialTheme.typography.dialogBody.fontWeight
            )
            // Each newline-separated line becomes its own tappable paragraph, spaced by the same
            // dimension as the padding.
            val lines = content.split("\n")
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing),
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = contentPadding.calculateStartPadding(LocalLayoutDirection.current),
                        top = spacing,
                        end = contentPadding.calculateEndPadding(LocalLayoutDirection.current),
                        bottom = spacing
                    )
            ) {
                for (line in lines) {
                    // Highlight the agreement names inside the line
                    val text = buildAnnotatedString {
                        // Both styles stay open so they cover the whole line, with link spans
                        // layered on top.
                        pushStyle(normalStyle)
                        pushStyle(paragraphStyle)
                        var start = 0
                        do {
                            // Finds the earliest occurrence of either agreement name at or after
                            // start; the result pairs its index with the matched string.
                            val match = line.findAnyOf(listOf(privacyPolicy, userAgreement), start)
                            if (match != null) {
                                val index = match.first
                                val end = index + match.second.length
                                // Plain text between the previous match and this one; e.g. in "see
                                // X and Y" with both names, this yields "see ", link "X", " and ",
                                // link "Y", then the empty remainder.
                                append(line.substring(start, index))
                                pushStyle(linkStyle)
                                append(line.substring(index, end))
                                pop()
                                start = end
                            } else {
                                // No more matches, so the rest of the line is added and the loop
                                // ends.
                                append(line.substring(start, line.length))
                            }
                        } while (match != null)
                        toAnnotatedString()
                    }
                    // The built text holds exactly the characters of line, so the tap offset
                    // indexes line directly.
                    ClickableText(text = text, onClick = { offset ->
                        val activity = context
                        if (activity !is MainActivity) {
                            return@ClickableText
                        }
                        val privacyRange = line.findAnyOf(listOf(privacyPolicy))
                        if (privacyRange != null &&
                            offset in privacyRange.first until privacyRange.first + privacyRange.second.length
                        ) {
                            // The policy is chosen before register so the window opens on the
                            // tapped document.
                            activity.getAgreementWindow().selectedPolicy = AgreementType.PRIVACY_POLICY
                            activity.getAgreementWindow().register()
                        }
                        val userRange = line.findAnyOf(listOf(userAgreement))
                        if (userRange != null &&
                            offset in userRange.first until userRange.first + userRange.second.length
                        ) {
                            activity.getAgreementWindow().selectedPolicy = AgreementType.USER_AGREEMENT
                            activity.getAgreementWindow().register()
                        }
                    })
                }
            }
            // Runs when the dialog content leaves composition; isAgreed reads the value saved by
            // accept or decline just before.
            DisposableEffect(this) {
                onDispose {
                    // The mask is taken off the host before routing, so it does not outlive the
                    // switch or exit.
                    MainActivity.getToastHost().removeMask(this@UseHintDialog)
                    val activity = context
                    if (activity is MainActivity) {
                        if (isAgreed()) {
                            activity.switchFragment(Screen.BOOK_SHELF)
                        } else {
                            // Declining, or leaving without any saved choice, ends the app.
                            activity.exitApp()
                        }
                    }
                    visible.value = false
                }
            }
        }
    }

    fun isVisible(): Boolean {
        return visible.value
    }

    /**
     * Only notifies the host and hides the dialog; removal and routing happen in the dispose
     * handler.
     */
    fun dismiss() {
        MainActivity.getToastHost().onMaskReleased(this)
        visible.value = false
    }

    /**
     * False when there is no context or nothing has been saved yet.
     */
    fun isAgreed(): Boolean {
        val context = context ?: return false
        return context.getSharedPreferences(
            context.resources.getString(R.string.agreements_shared_preferences_file_name),
            Context.MODE_PRIVATE
        )
            .getBoolean(context.resources.getString(R.string.is_agreed_to_use_sp_tag), false)
    }

    fun accept() {
        // Saved before dismiss so the later dispose handler already sees the choice; edit applies
        // to the in-memory preferences at once even though the disk write is asynchronous.
        saveAgreement(true)
        dismiss()
    }

    fun decline() {
        saveAgreement(false)
        dismiss()
    }

    fun saveAgreement(agreed: Boolean) {
        // Without a context nothing is stored, and isAgreed will report false.
        val context = context ?: return
        context.getSharedPreferences(
            context.resources.getString(R.string.agreements_shared_preferences_file_name),
            Context.MODE_PRIVATE
        )
            .edit {
                putBoolean(
                    context.resources.getString(R.string.is_agreed_to_use_sp_tag),
                    agreed
                )
            }
    }

    /**
     * Must be called with a context set, otherwise the dialog cannot read or store the choice.
     */
    fun register() {
        MainActivity.getToastHost().addMask(this)
    }

    fun getContext(): Context? {
        return context
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    fun setVisible(b: Boolean) {
        visible.value = b
    }
}
