/*
 * A modal hint dialog in Jetpack Compose: a message, an optional "never show again" toggle, and a
 * negative and a positive button. show() stores the texts and callbacks and registers the dialog
 * as a mask on MainActivity's toast host. Clearing `showing` from a button click animates
 * DialogScaffold out until it stops composing its content. The content's DisposableEffect then
 * calls onDismissed, which removes the mask and runs the callback that matches `confirmed`.
 * DialogScaffold, HeadTabs and BottomBtnLayout form a reusable frame: optional header tabs, a
 * content box, and a row of styled bottom buttons.
 */
package app.ui

import android.content.Context
import android.content.res.Resources
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme as Material3Theme
import androidx.compose.material3.Text as Text3
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import app.diagnostics.applyIf
import app.ui.HintDialog.ButtonStyle
import java.security.InvalidParameterException
import net.britefen.reader.MainActivity
import net.britefen.reader.R
import theme.checkedColor
import theme.dialogBackground
import theme.dialogText
import theme.dialogTextColor
import theme.tabTextHighlight
import theme.tabTextNormal
import theme.textDisabled
import theme.textHighlight
import theme.textNormal
import theme.uncheckedColor

/**
 * Base screen mask that shows a hint and reports which button the user chose. Subclasses may
 * override the texts, widthFraction and the lifecycle methods, but each override of dismiss,
 * reject or confirm must keep the flow that ends in onDismissed.
 */
abstract class HintDialog : ScreenMask {
    /**
     * Set by confirm() and cleared by reject() and show(); onDismissed reads it to pick between
     * onPositive and onNegative.
     */
    var confirmed: Boolean = false
        private set

    /**
     * Callbacks are kept only until onDismissed runs one of them, so each show() fires at most one
     * of the pair.
     */
    var onNegative: (() -> Unit)? = null
    var onPositive: (() -> Unit)? = null

    /**
     * Backed by Compose state so that a change recomposes readers; this class itself never writes
     * it after construction.
     */
    override var alpha: Float by mutableStateOf(0f)

    /**
     * Reset to false by every show(); only the never-show row toggles it, and callers read it
     * after dismissal.
     */
    var neverShowChecked by mutableStateOf(false)
        private set

    /**
     * The texts are Compose state, so a call to show() while the dialog is composed refreshes the
     * visible layout.
     */
    open var hintText: String by mutableStateOf("")

    open var negativeText: String by mutableStateOf("")

    open var positiveText: String by mutableStateOf("")

    open var neverShowText: String by mutableStateOf("")

    /**
     * Largest share of the root window's width, and also the height threshold, used by the width
     * adjustment in HintDialogLayout.
     */
    open var widthFraction: Float by mutableStateOf(0.98f)

    /**
     * Drives the enter and exit animation: HintDialogLayout sets it true on first composition, and
     * dismiss and onDismissed set it false.
     */
    var showing by mutableStateOf(false)

    enum class ButtonStyle {
        DISABLED, NORMAL, HIGHLIGHT
    }

    /**
     * Passing Float.NaN as widthFraction keeps the previous fraction. Every other argument
     * replaces the current value, including null callbacks.
     */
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

        // NaN works as a "leave unchanged" marker, because NaN compares unequal to everything.
        if (!widthFraction.isNaN()) {
            this.widthFraction = widthFraction
        }

        this.onNegative = onNegative
        this.onPositive = onPositive

        this.confirmed = false
        // Registration happens last, so the host sees the texts and callbacks already in place.
        MainActivity.getToastHost().addMask(this)
    }

    @Composable
    override fun ContentOnMask(scope: BoxScope) {
        scope.HintDialogLayout()
    }

    /**
     * Attaching to a manager rejects and dismisses right away, which sets `confirmed` to false and
     * releases the mask on the toast host.
     */
    override fun attachManager(mask: ScreenMaskManager) {
        reject()
    }

    @Composable
    fun BoxScope.HintDialogLayout() {

        // `showing` starts false, so the scaffold's first frame is fully hidden; flipping it here
        // starts the fade-and-scale-in animation.
        LaunchedEffect(this) {
            showing = true
        }

        // Resource IDs are given as raw integers here. Horizontal padding also sets the text's
        // side insets, and vertical padding goes to the scaffold's buttons.
        val contentPadding = PaddingValues(
            horizontal = dimensionResource(2131165340),
            vertical = dimensionResource(2131165341)
        )
        val spacing = dimensionResource(2131165380)

        // The starting width is 400 sp in pixels, so it follows the font scale. The
        // onGloballyPositioned callback below then corrects it from measured layout.
        val initialWidth = with(LocalDensity.current) { 400.sp.toPx() }
        var dialogWidth by remember { mutableStateOf(initialWidth) }
        val dialogWidthDp = with(LocalDensity.current) { dialogWidth.toDp() }

        // Read once per composition, so a change to `showing` recomposes this layout and retargets
        // the scaffold's animations.
        val boxShow = showing

        val buttonsHintText = listOf(negativeText, positiveText)

        val buttonStyles = listOf(ButtonStyle.NORMAL, ButtonStyle.HIGHLIGHT)

        // Index 0 is the negative button and index 1 the positive one, matching the order of
        // buttonsHintText and buttonStyles.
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

        // titles and titleIsHighlight are both empty, so no header tabs are drawn and the
        // scaffold's size check passes.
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
                    // The measured width equals the current dialogWidth, because .width comes
                    // first in the chain. Example: root 1000×2000 and fraction 0.98 give caps of
                    // 980 and 1960. Content 600 wide and 2100 tall becomes 720. The next pass
                    // grows it to 864 if the content is still taller than 1960, and so on until it
                    // fits or reaches 980.
                    val adjustedWidth = if (it.size.height > maxHeight) measuredWidth * 1.2f else measuredWidth
                    // Writing the state re-runs layout. When the height fits, the value equals the
                    // measured width, so the loop settles.
                    dialogWidth = adjustedWidth.coerceAtMost(maxWidth)
                },
            boxShow,
            emptyList<String>(),
            emptyList<Boolean>(),
            buttonTexts = buttonsHintText,
            buttonsHighlight = buttonStyles,
            onButtonClick = onButtonClicked,
            dialogPadding = contentPadding,
            dialogCornerRadius = spacing
        ) {
            // Splitting on newlines turns each line into its own Text, so the column's spacing
            // separates lines like paragraphs.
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
                // Only the message scrolls. The never-show row sits outside this column and stays
                // visible under long text.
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
                // An empty neverShowText hides the toggle completely; neverShowChecked then stays
                // false.
                if (neverShowText.isNotEmpty()) {
                    NeverShowHint(spacing / 2)
                }
            }
            // This lives inside the scaffold content, which leaves composition once the exit
            // animation drops below its alpha step. That disposal is what triggers onDismissed
            // after dismiss().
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
            // Both click handlers below write the negation of this snapshot, so the icon and the
            // text toggle the same value.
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
            // The icon tint switches at once, while the label color animates toward the same
            // color.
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

    /**
     * This only starts the exit. The mask is removed and callbacks run later, in onDismissed, once
     * the content is disposed.
     */
    open fun dismiss() {
        MainActivity.getToastHost().onMaskReleased(this)
        showing = false
    }

    /**
     * Runs from the content's DisposableEffect once the exit animation has finished.
     */
    open fun onDismissed() {
        MainActivity.getToastHost().removeMask(this)

        val action = if (confirmed) {
            onPositive
        }
        else {
            onNegative
        }
        // Both fields are cleared before the chosen action runs, so a callback that calls show()
        // again keeps its new callbacks.
        onNegative = null
        onPositive = null
        action?.invoke()
        // Reset again in case disposal happened through another path while `showing` was still
        // true.
        showing = false
    }

    /**
     * confirm and reject set the outcome before dismiss(), so onDismissed reads the right flag
     * later.
     */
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
            // With null resources, the fallbacks apply: zero padding, scale 0.92, and width
            // fractions 0.8 and 1.2.
            val resources: Resources? = context.resources

            val horizontalPadding = resources?.getDimension(R.dimen.dialog_scaffold_horizontal_padding) ?: 0f
            val verticalPadding = resources?.getDimension(R.dimen.dialog_scaffold_vertical_padding) ?: 0f
            // getFraction with base 1 and parent base 1 returns the plain fraction value stored in
            // the resource.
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
            // Portrait example with fractions 0.8 and 1.2 and scale 0.92: for 400×800, minSideDp =
            // 320 and maxHeightCap = 384. The bases are 368×736, so the result is 320×384. In
            // landscape (800×400), maxHeightCap = 320 and minSideDp = 384.
            if (preferedSize.width < preferedSize.height) {
                minSideDp = preferedSize.width * minWidthFraction
                maxHeightCap = maxWidthFraction * minSideDp
            } else {
                maxHeightCap = preferedSize.height * minWidthFraction
                minSideDp = maxWidthFraction * maxHeightCap
            }

            // The lower bound is applied first and the upper bound second. If a padding exceeds
            // the scaled screen size, the scaled size wins.
            return Size(
                minSideDp.coerceAtLeast(horizontalPadding).coerceAtMost(baseWidth),
                maxHeightCap.coerceAtLeast(verticalPadding).coerceAtMost(baseHeight)
            )
        }
    }
}

/** Bottom buttons of the dialog layout
 *
 */
@Composable
private fun BottomBtnLayout(btnTexts:List<String>,
                            btnStyles:List<ButtonStyle>,
                            btnContentPadding:PaddingValues,
                            onBtnClick: (index:Int)->Unit,
) {
    // Read once outside the loop and used to turn start and end padding into the right sides for
    // RTL layouts.
    val layoutDirection = LocalLayoutDirection.current
    // With IntrinsicSize.Max, the row is as tall as its tallest child, so every weighted box gets
    // the same height.
    Row(modifier=Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement=Arrangement.SpaceBetween,
        verticalAlignment=Alignment.CenterVertically) {
        // btnStyles is indexed by the indices of btnTexts, so it must have at least as many
        // entries; DialogScaffold enforces equal sizes before calling.
        for( i in btnTexts.indices ){
            val btnStyle = btnStyles[i]
            Box(modifier=
            Modifier.weight(1f)
                .heightIn(min=dimensionResource(R.dimen.dialog_scaffold_button_min_height))
                .clickable(
                    enabled=(btnStyle!=ButtonStyle.DISABLED),
                    onClick={onBtnClick(i)},
                )
                .padding(
                    start=when(i){
                        // Only the first button gets the start inset and only the last gets the
                        // end inset. Inner edges stay flush, so the tap areas meet at the
                        // dividers.
                        0->btnContentPadding.calculateStartPadding(layoutDirection)
                        else->0.dp
                    },
                    top=btnContentPadding.calculateBottomPadding(),
                    end=when(i){
                        btnTexts.lastIndex->btnContentPadding.calculateEndPadding(layoutDirection)
                        else->0.dp
                    },
                    bottom=btnContentPadding.calculateBottomPadding(),
                )
            ) {
                // Labels are kept to one unwrapped line, so each one stays the height of a single
                // line inside its equal-width box.
                Text3(text=btnTexts[i],
                    modifier=Modifier.align(Alignment.Center),
                    color=when(btnStyle){
                        ButtonStyle.DISABLED->
                            Material3Theme.colorScheme.textDisabled
                        ButtonStyle.NORMAL->
                            Material3Theme.colorScheme.textNormal
                        ButtonStyle.HIGHLIGHT->
                            Material3Theme.colorScheme.textHighlight
                    },
                    softWrap=false,
                    maxLines=1,
                )
            }
            // A divider goes between neighbouring buttons only, giving n−1 dividers for n buttons.
            if(i<btnTexts.lastIndex){
                VerticalDivider()
            }
        }
    }
}
/** implementation of dialog frame
 *
 */
@Composable
fun DialogScaffold(modifier:Modifier=Modifier,
                   showDialogBorder:Boolean=true,
                   titles:List<String>,
                   titleIsHighlight:List<Boolean>,
                   onHeaderTabClick: ((index:Int)->Unit)?=null,
                   buttonTexts:List<String>,
                   buttonsHighlight:List<ButtonStyle>,
                   onButtonClick: (index:Int)->Unit,
                   dialogPadding:PaddingValues,
                   /** space between the header tabs */
                   dialogCornerRadius:Dp,
                   noBackgroundColor:Boolean=true,
                   content: @Composable BoxScope.()->Unit
) {
    // animation of dialog shape and color
    val animDuration=integerResource(R.integer.duration_dialog_animation)
    // showDialogBorder doubles as the visibility switch. The border width, scale and alpha below
    // all animate with the same duration toward their shown or hidden targets.
    val borderWidth by animateDpAsState(
        targetValue=when(showDialogBorder){
            true->dimensionResource(R.dimen.size_border_mild)
            false->0.dp
        },
        animationSpec=tween(durationMillis=animDuration),
    )
    // When hidden, the scale target is the ratio_dialog_dest fraction, so the dialog shrinks
    // toward it while fading.
    val enableRatio = when(showDialogBorder){
        true->1f
        false->LocalContext.current.resources.getFraction(R.fraction.ratio_dialog_dest,1,1)
    }
    val displayRatio by animateFloatAsState(
        targetValue=enableRatio,
        animationSpec=tween(durationMillis=animDuration),
    )
    // This value is both the animation's visibility threshold and the alpha below which nothing is
    // drawn.
    val stepForAlpha=
        LocalContext.current.resources.getFraction(R.fraction.ratio_interval_for_alpha,1,1)
    // On first composition the value starts at its target, so a dialog composed with
    // showDialogBorder false begins fully hidden and draws nothing.
    val hide by animateFloatAsState(
        targetValue=when(showDialogBorder){true->1f;false->0f},
        animationSpec=tween(durationMillis=animDuration),
        visibilityThreshold=stepForAlpha,
    )
    //hide when value less than reduce factor
    if(hide<stepForAlpha){
        // Returning early removes the whole Column, including the caller's content, from
        // composition. Any DisposableEffect inside the content then runs its onDispose.
        return
    }
    val cornerRadius=dimensionResource(R.dimen.size_corner_mid)
    Column(modifier=Modifier
        .then(modifier)
        .scale(displayRatio)
        // fade and cast a shadow slightly wider than the rounded corners
        .graphicsLayer {
            // The shadow's corners are widened by half the border, and clip stays off so the
            // shadow is drawn outside the rounded clip applied next.
            val shadowCorner=cornerRadius+borderWidth/2
            alpha=hide
            shadowElevation=borderWidth.toPx()
            shape=RoundedCornerShape(shadowCorner)
            clip=false
        }
        .clip(RoundedCornerShape(cornerRadius))
        // consume clicks on the dialog body without a ripple
        .clickable(
            interactionSource=MutableInteractionSource(),
            indication=null,
            onClick={},
        )
        .background(Material3Theme.colorScheme.dialogBackground)
    ) {
        // The sizes are checked during composition, so a mismatch throws from composition; the
        // check runs even when titles are empty.
        if(titles.size!=titleIsHighlight.size){
            throw InvalidParameterException("size of titles NOT EQUAL to the size of titleIsHighlight")
        }
        if(titles.isNotEmpty()) {
            HeadTabs(
                tabTexts = titles,
                highlightSwitch = titleIsHighlight,
                onTabClick = onHeaderTabClick,
                tabContentPadding = dialogPadding,
                tabFixedSpace = dialogCornerRadius,
                )
        }

        // With noBackgroundColor false, the content box gets weight(1f) and takes the column's
        // remaining height; with the default true, it only wraps the content.
        Box(modifier=Modifier
            .applyIf(!noBackgroundColor){ weight(1f) }
            .fillMaxWidth()
        ){
            content()
        }
        // The button lists are validated only after the content has been composed.
        if(buttonTexts.size!=buttonsHighlight.size){
            throw InvalidParameterException("size of buttonTexts NOT EQUAL to the size of buttonIsHighlight")
        }
        if(buttonTexts.isNotEmpty()) {
            HorizontalDivider()

            BottomBtnLayout(
                btnTexts = buttonTexts,
                btnStyles = buttonsHighlight,
                btnContentPadding = dialogPadding,
                onBtnClick = onButtonClick,
            )
        }
    }
}


// head tabs part

/** Header tab line: show at top of the dialog
 *
 */
@Composable
private fun HeadTabs(tabTexts:List<String>,
                     highlightSwitch:List<Boolean>,
                     onTabClick: ((index:Int)->Unit)?=null,
                     tabContentPadding:PaddingValues,
                     tabFixedSpace : Dp,
){
    // Wraps the tab row and a divider aligned to the bottom of the same box.
    Box(modifier= Modifier.wrapContentHeight()) {
        Row(modifier= Modifier
            .height(IntrinsicSize.Max)
            .wrapContentWidth()
            .padding(
                start=tabContentPadding.calculateStartPadding(LocalLayoutDirection.current),
                top=0.dp,
                end=tabContentPadding.calculateEndPadding(LocalLayoutDirection.current),
                bottom=0.dp,
            ),
            horizontalArrangement=Arrangement.spacedBy(tabFixedSpace),
            verticalAlignment=Alignment.CenterVertically,
        ) {
            for(c in tabTexts.indices){
                val tabText = tabTexts[c]
                val highlight = highlightSwitch[c]
                Box(modifier= Modifier.fillMaxHeight()) {
                    // measured size of the highlighted tab text, used for the indicator width
                    var textSize by remember{ mutableStateOf(IntSize.Zero) }
                    Box(modifier= Modifier
                        .padding(
                            start=0.dp,
                            top=tabContentPadding.calculateTopPadding(),
                            end=0.dp,
                            bottom=tabContentPadding.calculateBottomPadding(),
                        )
                    ) {
                        val textColor=if(highlight) {
                            Material3Theme.colorScheme.textHighlight
                        }else{
                            Material3Theme.colorScheme.textNormal
                        }
                        val textStyle= when(highlight){
                            true->
                                Material3Theme.typography.tabTextHighlight
                            false->
                                Material3Theme.typography.tabTextNormal
                        }
                        val tabLabel = @Composable {
                            Text3(
                                text=tabText,
                                modifier= Modifier.onSizeChanged {
                                    // Only a highlighted tab records its size, because only that
                                    // tab draws an indicator.
                                    if(highlight){
                                        textSize=it
                                    }
                                },
                                color=textColor,
                                style=textStyle,
                            )
                        }
                        // With a null onTabClick, labels are drawn without any click wrapper.
                        if(onTabClick!=null){
                            ScalableBox(onClick={ onTabClick(c) }){
                                tabLabel()
                            }
                        }else{
                            tabLabel()
                        }
                    }
                    //indicator
                    if (highlight) {
                        // The indicator has zero width until the first onSizeChanged callback,
                        // then matches the highlighted label's measured width.
                        val indicatorWidth=with(LocalDensity.current){ textSize.width.toDp() }
                        Box(modifier= Modifier
                            .align(Alignment.BottomCenter)
                            .width(indicatorWidth)
                            .height(2.dp)
                            .clip(CircleShape)
                            .background(Material3Theme.colorScheme.textHighlight)
                        )
                    }
                }
            }
        }
        HorizontalDivider(Alignment.BottomCenter)
    }
}
