package app.ui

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import app.R
import theme.dialogBackground
import theme.tabTextHighlight
import theme.tabTextNormal
import theme.textDisabled
import theme.textHighlight
import theme.textNormal
import app.ui.HintDialog.ButtonStyle
import app.util.thenIf

import java.security.InvalidParameterException

/** Bottom buttons of the dialog layout
 *
 */
@Composable
private fun BottomBtnLayout(btnTexts:List<String>,
                            btnStyles:List<ButtonStyle>,
                            btnContentPadding:PaddingValues,
                            onBtnClick: (index:Int)->Unit,
) {
    val layoutDirection = LocalLayoutDirection.current
    // Max intrinsic height gives every cell and VerticalDivider the height of the tallest button.
    Row(modifier=Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement=Arrangement.SpaceBetween,
        verticalAlignment=Alignment.CenterVertically) {
        for( i in btnTexts.indices ){
            // This assumes btnStyles is at least as long as btnTexts. DialogScaffold enforces
            // equal sizes.
            val btnStyle = btnStyles[i]
            // Weight 1 splits the row width evenly between the buttons.
            Box(modifier=
            Modifier.weight(1f)
                .heightIn(min=dimensionResource(R.dimen.size_padding_large))
                .clickable(
                    enabled=(btnStyle!=ButtonStyle.DISABLED),
                    onClick={onBtnClick(i)},
                )
                .padding(
                    start=when(i){
                        // Only the outer edges get horizontal padding. With one button, index 0 is
                        // also lastIndex, so it gets both start and end padding.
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
                // The label stays on one line and is cut off rather than growing the button.
                Text(text=btnTexts[i],
                    modifier=Modifier.align(Alignment.Center),
                    color=when(btnStyle){
                        ButtonStyle.DISABLED->
                            MaterialTheme.colorScheme.textDisabled
                        ButtonStyle.NORMAL->
                            MaterialTheme.colorScheme.textNormal
                        ButtonStyle.HIGHLIGHT->
                            MaterialTheme.colorScheme.textHighlight
                    },
                    softWrap=false,
                    maxLines=1,
                )
            }
            // n buttons get n-1 dividers, with none at either end.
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
    // Border width also drives shadowElevation, so hiding the border removes the shadow.
    val borderWidth by animateDpAsState(
        targetValue=when(showDialogBorder){
            true->dimensionResource(R.dimen.size_border_mild)
            false->0.dp
        },
        animationSpec=tween(durationMillis=animDuration),
    )
    val enableRatio = when(showDialogBorder){
        true->1f
        // getFraction with base 1 returns the raw fraction. While hidden, the dialog shrinks
        // toward this scale.
        false->LocalContext.current.resources.getFraction(R.fraction.ratio_dialog_dest,1,1)
    }
    val displayRatio by animateFloatAsState(
        targetValue=enableRatio,
        animationSpec=tween(durationMillis=animDuration),
    )
    val stepForAlpha=
        LocalContext.current.resources.getFraction(R.fraction.ratio_interval_for_alpha,1,1)
    // The visibility threshold matches the early-return check below, so the fade counts as
    // finished within one alpha step of zero.
    val hide by animateFloatAsState(
        targetValue=when(showDialogBorder){true->1f;false->0f},
        animationSpec=tween(durationMillis=animDuration),
        visibilityThreshold=stepForAlpha,
    )
    //hide when value less than reduce factor
    if(hide<stepForAlpha){
        // Once the fade drops below the alpha step the dialog emits nothing, so a hidden dialog
        // takes no space and catches no clicks.
        return
    }
    val cornerRadius=dimensionResource(R.dimen.size_corner_mid)
    Column(modifier=Modifier
        .then(modifier)
        .scale(displayRatio)
        // fade and cast a shadow slightly wider than the rounded corners
        .graphicsLayer {
            // With a 12dp corner and a 2dp border, the shadow corner is 13dp.
            val shadowCorner=cornerRadius+borderWidth/2
            alpha=hide
            shadowElevation=borderWidth.toPx()
            shape=RoundedCornerShape(shadowCorner)
            // The shadow shape must not clip the content. The next clip cuts the content at the
            // smaller cornerRadius.
            clip=false
        }
        .clip(RoundedCornerShape(cornerRadius))
        // consume clicks on the dialog body without a ripple
        .clickable(
            interactionSource=MutableInteractionSource(),
            indication=null,
            onClick={},
        )
        .background(MaterialTheme.colorScheme.dialogBackground)
    ) {
        // This runs during composition, before HeadTabs reads highlightSwitch[c] by index. A
        // shorter flag list would otherwise throw out of bounds, and a longer one would have its
        // extra flags ignored.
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

        // The content takes the remaining height only when noBackgroundColor is false. Otherwise
        // it wraps its own height.
        Box(modifier=Modifier
            .thenIf(!noBackgroundColor){ weight(1f) }
            .fillMaxWidth()
        ){
            content()
        }
        // The button lists are checked only after content() has been composed, and before
        // BottomBtnLayout reads btnStyles[i].
        if(buttonTexts.size!=buttonsHighlight.size){
            throw InvalidParameterException("size of buttonTexts NOT EQUAL to the size of buttonIsHighlight")
        }
        if(buttonTexts.isNotEmpty()) {
            // The divider is drawn only when there are buttons, so a dialog without buttons ends
            // at its content.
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
    Box(modifier= Modifier.wrapContentHeight()) {
        // Horizontal dialog padding applies only at the row's outer edges. Tabs are separated by
        // tabFixedSpace.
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
                // fillMaxHeight within the intrinsic row height puts every tab's indicator on the
                // same baseline.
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
                            MaterialTheme.colorScheme.textHighlight
                        }else{
                            MaterialTheme.colorScheme.textNormal
                        }
                        val textStyle= when(highlight){
                            true->
                                MaterialTheme.typography.tabTextHighlight
                            false->
                                MaterialTheme.typography.tabTextNormal
                        }
                        // Shared so the clickable and plain branches render the same label.
                        val tabLabel = @Composable {
                            Text(
                                text=tabText,
                                modifier= Modifier.onSizeChanged {
                                    if(highlight){
                                        textSize=it
                                    }
                                },
                                color=textColor,
                                style=textStyle,
                            )
                        }
                        // A tab is wrapped in ScalableBox only when a click handler exists.
                        // Otherwise tabs are not clickable.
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
                        // This converts the measured pixel width to dp, so 90px at density 3 gives
                        // 30dp.
                        val indicatorWidth=with(LocalDensity.current){ textSize.width.toDp() }
                        Box(modifier= Modifier
                            .align(Alignment.BottomCenter)
                            .width(indicatorWidth)
                            .height(2.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.textHighlight)
                        )
                    }
                }
            }
        }
        // Drawn in the enclosing Box so it spans the full header width under all the tabs.
        AlignedDivider(Alignment.BottomCenter)
    }
}
