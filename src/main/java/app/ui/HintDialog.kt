package app.ui

import android.content.Context
import android.content.res.Resources

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize

import net.britefen.reader.MainActivity
import net.britefen.reader.R

import theme.checkedColor
import theme.dialogText
import theme.dialogTextColor
import theme.uncheckedColor

abstract class HintDialog : ScreenMask {
    var confirmed: Boolean = false
        private set

    var onNegative: (() -> Unit)? = null
    var onPositive: (() -> Unit)? = null

    override var alpha: Float by mutableStateOf(0f)

    var neverShowChecked by mutableStateOf(false)
        private set

    open var hintText: String by mutableStateOf("")

    open var negativeText: String by mutableStateOf("")

    open var positiveText: String by mutableStateOf("")

    open var neverShowText: String by mutableStateOf("")

    open var widthFraction: Float by mutableStateOf(0.98f)

    var showing by mutableStateOf(false)

    enum class ButtonStyle {
        DISABLED, NORMAL, HIGHLIGHT
    }

    open fun show(
        hintText: String,
        negativeText: String,
        positiveText: String,
        neverShowText: String,
        onNegative: (() -> Unit)?,
        onPositive: (() -> Unit)?,
        widthFraction: Float
    ) {
        this.hintText = hintText
        this.negativeText = negativeText
        this.positiveText = positiveText
        neverShowChecked = false
        this.neverShowText = neverShowText

        // NaN keeps the previous fraction.
        if (!widthFraction.isNaN()) {
            this.widthFraction = widthFraction
        }

        this.onNegative = onNegative
        this.onPositive = onPositive

        // This is reset on every show, so a dialog that is dismissed without a button press falls
        // back to the negative callback.
        this.confirmed = false
        MainActivity.maskManager.push(this)
    }

    @Composable
    override fun ContentOnMask(scope: BoxScope) {
        scope.HintDialogLayout()
    }

    override fun attachManager(mask: Mask) {
        // Any attach rejects, so the negative callback runs when the dialog is dismissed.
        reject()
    }

    @Composable
    fun BoxScope.HintDialogLayout() {

        // Keyed on the scope, so this sets showing once when the layout first enters composition.
        LaunchedEffect(this) {
            showing = true
        }

        val contentPadding = PaddingValues(
            horizontal = dimensionResource(2131165340),
            vertical = dimensionResource(2131165341)
        )
        val spacing = dimensionResource(2131165380)

        val initialWidth = with(LocalDensity.current) { 400.sp.toPx() }
        var dialogWidth by remember { mutableStateOf(initialWidth) }
        val dialogWidthDp = with(LocalDensity.current) { dialogWidth.toDp() }

        val boxShow = showing

        val buttonsHintText = listOf(negativeText, positiveText)

        val buttonStyles = listOf(ButtonStyle.NORMAL, ButtonStyle.HIGHLIGHT)

        // Indexes follow buttonsHintText: 0 is the negative button and 1 is the positive one.
        // Other indexes only dismiss.
        val onButtonClicked: (Int) -> Unit = {
            when (it) {
                0 -> {
                    reject()
                }
                1 -> {
                    confirm()
                }
            }
            dismiss()
        }

        DialogScaffold(
            Modifier
                .align(Alignment.Center)
                .width(dialogWidthDp)
                // Width follows the laid out content, widened for tall content and capped by the window fraction
                .onGloballyPositioned {
                    val rootSize = it.findRootCoordinates().size.toSize()
                    val fraction = widthFraction
                    val maxWidth = rootSize.width * fraction
                    val maxHeight = rootSize.height * fraction
                    val measuredWidth = it.size.width.toFloat()
                    // Worked example: a 1000x2000 root with fraction 0.98 gives caps 980x1960;
                    // content 900 wide and 2100 tall is widened to 1080, then capped to 980.
                    val adjustedWidth = if (it.size.height > maxHeight) measuredWidth * 1.2f else measuredWidth
                    dialogWidth = adjustedWidth.coerceAtMost(maxWidth)
                },
            boxShow,
            emptyList<String>(),
            emptyList<Boolean>(),
            buttonTexts = buttonsHintText,
            buttonStyles = buttonStyles,
            onButtonClick = onButtonClicked,
            contentPadding = contentPadding,
            spacing = spacing
        ) {
            // Each line becomes its own Text with spacing between the lines. An empty hint yields
            // one empty line.
            val reformated = hintText.split("\n")
            Column(
                modifier = Modifier
                    .padding(
                        start = contentPadding.calculateStartPadding(LocalLayoutDirection.current),
                        top = spacing,
                        end = contentPadding.calculateEndPadding(LocalLayoutDirection.current),
                        bottom = spacing
                    ),
                verticalArrangement = Arrangement.spacedBy(spacing)
            ) {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(spacing)
                ) {
                    for (line in reformated) {
                        Text(
                            line,
                            color = MaterialTheme.colors.dialogTextColor,
                            style = MaterialTheme.typography.dialogText
                        )
                    }
                }
                // An empty neverShowText hides the checkbox row completely.
                if (neverShowText.isNotEmpty()) {
                    NeverShowHint(spacing / 2)
                }
            }
            // onDismissed runs when this content leaves composition, not on the click, so the
            // callbacks fire only after the dialog is gone.
            DisposableEffect(this) {
                onDispose {
                    onDismissed()
                }
            }
        }
    }

    /**
     * Shows the "never show again" text with a check icon; tapping either toggles it.
     */
    @Composable
    private fun NeverShowHint(heightPadding: Dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(heightPadding)
        ) {
            // Both the icon and the text flip this composed value, so either tap toggles it the
            // same way.
            val checked = neverShowChecked
            val icon = ImageVector.vectorResource(R.drawable.ic_checked)
            val tint = if (checked) {
                MaterialTheme.colors.checkedColor
            } else {
                MaterialTheme.colors.uncheckedColor
            }
            ClickableIcon(
                icon,
                size = dimensionResource(2131165381),
                tint = tint,
                onClick = { neverShowChecked = !checked }
            )
            val textColor by animateColorAsState(tint)
            Text(
                neverShowText,
                modifier = Modifier.clickable(
                    interactionSource = MutableInteractionSource(),
                    indication = null
                ) { neverShowChecked = !checked },
                color = textColor,
                style = MaterialTheme.typography.dialogText
            )
        }
    }

    open fun dismiss() {
        MainActivity.maskManager.dismiss(this)
        showing = false
    }

    open fun onDismissed() {
        MainActivity.maskManager.remove(this)

        // The callback is chosen from the flag that reject() or confirm() set just before
        // dismissing.
        val action = if (confirmed) {
            onPositive
        }
        else {
            onNegative
        }
        // Both callbacks are cleared before the chosen one runs, so a later dispose cannot fire it
        // twice. A show() called from inside the callback keeps its new callbacks.
        onNegative = null
        onPositive = null
        action?.invoke()
        showing = false
    }

    open fun reject() {
        this.confirmed = false
        dismiss()
    }

    open fun confirm() {
        this.confirmed = true
        dismiss()
    }

    companion object {
        /**
         * Dialog size for the given screen size: a fraction of the shorter side with a fixed aspect,
         * at least the dimension minimums and at most the scaled screen size.
         */
        fun computeDialogSize(
            context: Context,
            preferedSize: Size
        ): Size {
            // Without resources, padding minimums become 0 and the fractions use the fallbacks
            // written below.
            val resources: Resources? = context.resources

            val horizontalPadding = resources?.getDimension(R.dimen.dialog_horizontal_padding) ?: 0f
            val verticalPadding = resources?.getDimension(R.dimen.dialog_vertical_padding) ?: 0f
            val portraitScale = resources?.getFraction(R.fraction.screen_scale_portrait, 1, 1) ?: 0.92f
            val baseWidth = preferedSize.width * portraitScale
            val baseHeight = preferedSize.height * portraitScale
            val minWidthFraction = resources?.getFraction(
                R.fraction.dialog_width_fraction_min_width, 1, 1
            ) ?: 0.8f
            val maxWidthFraction = resources?.getFraction(
                R.fraction.dialog_width_fraction_max_width, 1, 1
            ) ?: 1.2f

            val minSideDp: Float
            val maxHeightCap: Float
            // Worked example with default fractions and no padding: portrait 1000x2000 gives 800
            // wide by 960 high, inside the 920x1840 bound. Landscape 2000x1000 gives 960 wide by
            // 800 high.
            if (preferedSize.width < preferedSize.height) {
                minSideDp = preferedSize.width * minWidthFraction
                maxHeightCap = maxWidthFraction * minSideDp
            } else {
                maxHeightCap = preferedSize.height * minWidthFraction
                minSideDp = maxWidthFraction * maxHeightCap
            }

            // The upper bound is applied last, so it wins when the padding minimum is larger than
            // the scaled screen.
            return Size(
                minSideDp.coerceAtLeast(horizontalPadding).coerceAtMost(baseWidth),
                maxHeightCap.coerceAtLeast(verticalPadding).coerceAtMost(baseHeight)
            )
        }
    }
}
