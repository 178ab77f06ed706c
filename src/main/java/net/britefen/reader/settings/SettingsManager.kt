/*
 * SettingsManager keeps a visibility flag in Compose state and draws a full-screen settings page
 * that fades in and out with it. SettingsLayout stacks TopBar above SettingList, and the list
 * holds one grouped menu with a push switch and a link to the app's system settings page. show,
 * dismiss and the top bar's back button all flip the same state, and composables that read it
 * recompose. The switch value is read from SharedPreferences on first composition and written back
 * through ParallelUtils.launchIO. The permission link does nothing until context is set.
 */
package net.britefen.reader.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.diagnostics.IdGenerator
import app.diagnostics.PermissionUtils
import app.scheduling.ParallelUtils
import app.ui.ScalableIconButton
import theme.body
import theme.iconTint
import theme.menuShadow
import theme.pageBackground
import theme.switchOff
import theme.switchOn
import theme.text
import theme.thumb
import theme.title
import menu.ColumnMenu
import menu.MenuItem
import menu.MenuItemDivider
import net.britefen.reader.R
import net.britefen.reader.XApplication

/**
 * context is a mutable var so it can be assigned after construction; while it is null, the
 * permission item swallows taps without effect.
 */
class SettingsManager(var context: Context? = null) {

    /**
     * Because this is snapshot state, reading isVisible inside a composable subscribes that
     * composable to changes made by show, dismiss or the back button.
     */
    private val isVisibleState = mutableStateOf(false)
    /**
     * Each instance draws a fresh id for its top bar and list, which tags those two children
     * through layoutId.
     */
    private val topBarLayoutId = IdGenerator.randomId()
    private val settingListLayoutId = IdGenerator.randomId()

    var isVisible: Boolean
        get() = isVisibleState.value
        set(value) { isVisibleState.value = value }

    /**
     * Returns true only when it actually closed the page, so a caller can tell whether the call
     * consumed anything; when already hidden it changes nothing and returns false.
     */
    fun dismissIfVisible(): Boolean {
        return if (isVisible) {
            dismiss()
            true
        } else false
    }

    fun show() { isVisible = true }
    fun dismiss() { isVisible = false }

    /**
     * The label takes all width left over by the arrow, and IntrinsicSize.Max makes the row as
     * tall as its tallest child so both stay vertically centred.
     */
    @Composable
    fun ForwardItem(text: String, onClick: () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.settings_item_margin)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingText(text = text)
            Forwarder(onClick = onClick)
        }
    }

    @Composable
    fun Forwarder(onClick: () -> Unit) {
        val forwardIcon = ImageVector.vectorResource(R.drawable.forward)
        val iconSize = 25.dp
        ScalableIconButton(
            imageVector = forwardIcon,
            iconSize = iconSize,
            onClick = onClick,
            tint = MaterialTheme.colors.iconTint
        )
    }

    /**
     * The whole menu item and the arrow button call the same lambda, so tapping either opens the
     * system settings for the app; a null context makes both a silent no-op.
     */
    @Composable
    fun JumpToPermissionManager(
        columnScope: ColumnScope,
        menuItemTopDivider: Boolean = false,
        menuItemBottomDivider: Boolean = false
    ) {
        val openPermissionManager = {
            context?.let {
                PermissionUtils.openAppSettings(it)
            }
        }
        MenuItem(
            columnScope = columnScope,
            showTopDivider = menuItemTopDivider,
            showBottomDivider = menuItemBottomDivider,
            onClick = { openPermissionManager() },
            item = {
                ForwardItem(
                    text = stringResource(R.string.setting_item_permission_manager),
                    onClick = { openPermissionManager() }
                )
            }
        )
    }

    /**
     * weight(1f) is only available in ColumnScope, hence the with(columnScope) block; it makes the
     * list fill whatever height the top bar leaves.
     */
    @Composable
    fun SettingList(columnScope: ColumnScope) {
        LazyColumn(
            modifier = with(columnScope) {
                Modifier
                    .layoutId(settingListLayoutId)
                    .weight(1f)
            }.fillMaxWidth(),
            contentPadding = PaddingValues(
                all = dimensionResource(R.dimen.settings_list_padding)
            )
        ) {
            // A single lazy item holds the whole group, so the group scrolls as one block rather
            // than item by item.
            item {
                SettingsGroup {
                    // Only the first entry draws a top divider and only the last a bottom one,
                    // with MenuItemDivider between, so the group is framed once and separated
                    // once.
                    TurnOffPush(
                        columnScope = this,
                        menuItemTopDivider = true
                    )
                    MenuItemDivider(this)
                    JumpToPermissionManager(
                        columnScope = this,
                        menuItemBottomDivider = true
                    )
                }
            }
        }
    }

    /**
     * Declared on RowScope so weight(1f) can be used; text stays on one line without wrapping, and
     * TextOverflow.Visible lets a long label draw past its bounds instead of being cut with an
     * ellipsis.
     */
    @Composable
    fun RowScope.SettingText(text: String) {
        val textColor = MaterialTheme.colors.text
        val textStyle = MaterialTheme.typography.body
        Text(
            modifier = Modifier.weight(1f),
            text = text,
            color = textColor,
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
            style = textStyle
        )
    }

    @Composable
    fun SettingsGroup(
        content: @Composable ColumnScope.() -> Unit
    ) {
        // Dp.Infinity removes the width cap, so the group can span the list's full width minus its
        // content padding.
        val menuMaxWidth = Dp.Infinity
        val backdropSize = 20.dp
        val backdropHeight = 15.dp
        val backdropOffset = 30.dp
        val shadowSize = 2.5.dp
        val shadowColor = MaterialTheme.colors.menuShadow
        ColumnMenu(
            maxWidth = menuMaxWidth,
            backdropSize = backdropSize,
            backdropHeight = backdropHeight,
            backdropOffset = backdropOffset,
            shadowSize = shadowSize,
            shadowColor = shadowColor,
            content = content
        )
    }

    @Composable
    fun SettingsLayout() {
        // Reading the state here during composition is what makes the page recompose when
        // visibility flips.
        val isVisible = isVisible

        // AnimatedVisibility keeps the content composed while it fades out and drops it only when
        // the exit animation ends.
        AnimatedVisibility(
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
            visible = isVisible,
        ) {
            val columnSize = Modifier.fillMaxSize()
            val backgroundColor = MaterialTheme.colors.pageBackground
            Column(
                modifier = columnSize.background(backgroundColor),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                TopBar(this)
                SettingList(this)
            }
        }
    }

    /**
     * Same layout as ForwardItem, with the switch in place of the arrow so labels line up across
     * item types.
     */
    @Composable
    fun SwitchItem(text: String, checked: MutableState<Boolean>, onCheckedChange: (Boolean) -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.settings_item_margin)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingText(text = text)
            Switcher(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    }

    /**
     * The switch never changes checked itself: a tap passes the negated value to onCheckedChange,
     * and the thumb and colour move only once the caller updates checked.
     */
    @Composable
    fun Switcher(
        size: Dp = 22.dp,
        checkedTrackColor: Color = MaterialTheme.colors.switchOn,
        uncheckedTrackColor: Color = MaterialTheme.colors.switchOff,
        checked: MutableState<Boolean>,
        onCheckedChange: (Boolean) -> Unit
    ) {
        val track = if (checked.value) {
            checkedTrackColor
        } else {
            uncheckedTrackColor
        }
        // The target colour is picked from checked, then animated, so a flip fades between the two
        // track colours instead of jumping.
        val trackColor by animateColorAsState(track)

        val trackWidth = size * 2
        val trackHeight = size
        val thumbPadding = 2.dp
        val thumbColor = MaterialTheme.colors.thumb

        val thumbSize = trackHeight - thumbPadding * 2
        // With the default size of 22dp: the track is 44 by 22 and the thumb is 18, so the maximum
        // offset is 44 - 4 - 18 = 22. The thumb then ends at 40, the width left inside the 2dp
        // padding on each side.
        val thumbOffsetMax = trackWidth - thumbPadding * 2 - thumbSize

        // Off puts the thumb at the left padding edge; on moves it by thumbOffsetMax, and
        // animateDpAsState slides it between the two.
        val thumbOffset = if (!checked.value) 0.dp else thumbOffsetMax
        val thumbOffsetState by animateDpAsState(thumbOffset)

        val onClick = {
            onCheckedChange(!checked.value)
        }

        // Clipping before clickable and background makes both the touch area and the fill follow
        // the pill shape; padding after background insets the thumb 2dp inside the coloured track,
        // and indication = null removes the ripple.
        Box(
            modifier = Modifier
                .size(width = trackWidth, height = trackHeight)
                .clip(RoundedCornerShape(percent = 50))
                .clickable(
                    interactionSource = MutableInteractionSource(),
                    indication = null,
                    onClick = onClick
                )
                .background(trackColor)
                .padding(all = thumbPadding),
        ) {
            Box(
                modifier = Modifier
                    .size(width = thumbSize, height = thumbSize)
                    .offset {
                        IntOffset(
                            x = thumbOffsetState.roundToPx(),
                            y = 0
                        )
                    }
                    .clip(RoundedCornerShape(percent = 50))
                    .background(thumbColor)
            )
        }
    }

    @Composable
    fun TopBar(columnScope: ColumnScope) {
        // heightIn sets a minimum bar height from resources, while the padding is applied inside
        // that size.
        Row(
            modifier = Modifier
                .layoutId(topBarLayoutId)
                .heightIn(min = dimensionResource(R.dimen.top_bar_min_height))
                .height(IntrinsicSize.Max)
                .wrapContentHeight()
                .padding(
                    horizontal = dimensionResource(R.dimen.top_bar_padding_horizontal),
                    vertical = dimensionResource(R.dimen.top_bar_padding_vertical)
                ),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.top_bar_margin)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val backIcon = ImageVector.vectorResource(R.drawable.backward)
            val iconSize = 25.dp
            ScalableIconButton(
                imageVector = backIcon,
                iconSize = iconSize,
                onClick = { dismiss() },
                tint = MaterialTheme.colors.title
            )
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(id = R.string.settings_title_setting),
                color = MaterialTheme.colors.title,
                overflow = TextOverflow.Visible,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.title,
            )
        }
    }

    @Composable
    fun TurnOffPush(
        columnScope: ColumnScope,
        menuItemTopDivider: Boolean = false,
        menuItemBottomDivider: Boolean = false
    ) {
        // The preference file name and key both come from string resources, so the same file and
        // key can be looked up elsewhere by those resource ids.
        val preferenceName = stringResource(id = R.string.settings_shared_preferences_file_name)
        val turnOffPushKey = stringResource(id = R.string.is_turn_off_push)
        val application = XApplication.instance

        // Keyed on application, so preferences are fetched again only if the instance changes; a
        // null application leaves preference null, the switch shows false and taps do nothing.
        val preference = remember(application) {
            application?.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        }
        // Read once on first composition and not keyed, so writes to the same key from elsewhere
        // are not shown until this item leaves composition and returns.
        val tuOffPush = remember {
            mutableStateOf(
                preference?.getBoolean(turnOffPushKey, false)
                    ?: false
            )
        }

        // The preference write and the state update both run in the coroutine started by launchIO,
        // so the switch flips only after that work has run; the UI does not update ahead of the
        // edit.
        val onCheckedChange = { checked: Boolean ->
            if (preference != null) {
                ParallelUtils.launchIO {
                    val editor = preference.edit()
                    editor.putBoolean(turnOffPushKey, checked)
                    editor.apply()
                    tuOffPush.value = checked
                }
            }
        }
        MenuItem(
            columnScope = columnScope,
            showTopDivider = menuItemTopDivider,
            showBottomDivider = menuItemBottomDivider,
            onClick = { onCheckedChange(!tuOffPush.value) },
            item = {
                SwitchItem(
                    text = stringResource(R.string.setting_item_close_push),
                    checked = tuOffPush,
                    onCheckedChange = onCheckedChange
                )
            }
        )
    }
}
