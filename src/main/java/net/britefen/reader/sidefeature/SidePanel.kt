/*
 * Shows the panel through the app's mask host. show adds it as a mask, the host composes it
 * through ContentOnMask, and a launched effect then flips visible so the panel slides in. Closing
 * runs the other way: dismiss releases the mask and hides the panel, and once the slide-out ends
 * and the content leaves composition, its dispose effect removes the mask. Each entry dismisses
 * first and then acts through the MainActivity given to setContext.
 */
package net.britefen.reader.sidefeature

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.ui.ScreenMask
import app.ui.ScreenMaskManager
import com.obtenor.paint.activity.UserSettingsActivity
import com.obtenor.paint.core.PanelUserManager
import net.britefen.reader.MainActivity
import net.britefen.reader.R
import net.britefen.reader.sidefeature.AgreementWindow.AgreementType
import theme.menuBackground
import theme.primaryText

/**
 * The panel that slides in from the start edge over the mask host: the account, settings, the two
 * agreements and exit.
 */
class SidePanel : ScreenMask {
    private var context: Context? = null
    private val alphaState = mutableStateOf(0f)
    /**
     * Starts false so the first composition lays out the panel hidden and the switch to true runs
     * the slide-in; starting true would show it without animation.
     */
    private var visible by mutableStateOf(false)

    /**
     * Backed by Compose state, so any composition that reads alpha is redrawn when it is set.
     */
    override var alpha: Float
        get() = alphaState.value
        set(value) { alphaState.value = value }

    fun setContext(context: Context?) {
        this.context = context
    }

    fun show() {
        // Only registers the mask; the panel becomes visible once its content has been composed.
        MainActivity.getToastHost().addMask(this)
    }

    /** The panel slides out; the mask is removed once it is gone. */
    fun dismiss() {
        // Hiding starts the slide-out; the mask itself stays until the animated content is
        // disposed.
        MainActivity.getToastHost().onMaskReleased(this)
        visible = false
    }

    // A tap on the scrim closes the panel.
    override fun attachManager(mask: ScreenMaskManager) = dismiss()

    @Composable
    override fun ContentOnMask(scope: BoxScope) {
        scope.SidePanelLayout()
    }

    @Composable
    private fun BoxScope.SidePanelLayout() {
        // Keyed on the BoxScope, so it runs when the layout first enters composition and again
        // only if a different scope is passed.
        LaunchedEffect(this) { visible = true }
        val round = dimensionResource(R.dimen.side_panel_round)
        // The slide offsets are the negative full width, so the panel enters from, and leaves to,
        // wholly past the start edge.
        AnimatedVisibility(
            visible,
            Modifier.align(Alignment.CenterStart).fillMaxHeight(),
            enter = slideInHorizontally { -it },
            exit = slideOutHorizontally { -it }
        ) {
            // Sized to its widest entry by intrinsic width but never narrower than the minimum.
            // Only the end corners are rounded, since the start edge lies against the host's edge.
            // The empty clickable with no indication takes taps on the panel itself, so they do
            // nothing.
            Column(
                Modifier
                    .fillMaxHeight()
                    .widthIn(min = dimensionResource(R.dimen.side_panel_min_width))
                    .width(IntrinsicSize.Max)
                    .clip(RoundedCornerShape(topEnd = round, bottomEnd = round))
                    .background(MaterialTheme.colors.menuBackground)
                    .clickable(MutableInteractionSource(), null) { }
                    .padding(
                        horizontal = dimensionResource(R.dimen.side_panel_padding_horizon),
                        vertical = dimensionResource(R.dimen.side_panel_padding_vertical)
                    ),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.side_panel_item_margin))
            ) {
                Row(
                    Modifier.padding(bottom = dimensionResource(R.dimen.side_panel_margin)),
                    horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.side_panel_margin)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(painterResource(R.mipmap.ic_launcher), null, Modifier.size(dimensionResource(R.dimen.side_panel_logo_height)))
                    Text(stringResource(R.string.app_name), color = MaterialTheme.colors.primaryText, style = MaterialTheme.typography.h6)
                }
                // Without a context, or with one that is not a MainActivity, activity is null and
                // every entry below only dismisses the panel.
                val activity = context as? MainActivity
                // Sign-in state only picks the label; both cases open the same settings screen.
                val signedIn = PanelUserManager.instance()?.isLogin() == true
                Item(R.drawable.side_panel_user, if (signedIn) R.string.user_logout else R.string.user_login) {
                    activity?.startActivity(Intent(activity, UserSettingsActivity::class.java))
                }
                Item(R.drawable.side_panel_settings, R.string.side_panel_settings) {
                    activity?.getSettingsManager()?.show()
                }
                Item(R.drawable.side_panel_privacy_policy, R.string.side_panel_privacy_policy) {
                    openAgreement(activity, AgreementType.PRIVACY_POLICY)
                }
                Item(R.drawable.side_panel_user_agreement, R.string.side_panel_user_agreement) {
                    openAgreement(activity, AgreementType.USER_AGREEMENT)
                }
                Item(R.drawable.side_panel_exit, R.string.side_panel_exit) {
                    activity?.exitApp()
                }
            }
            // Placed inside the animated content, so disposal comes when the slide-out ends, or
            // earlier if the whole panel leaves composition; only then is the mask removed.
            DisposableEffect(Unit) {
                onDispose { MainActivity.getToastHost().removeMask(this@SidePanel) }
            }
        }
    }

    private fun openAgreement(activity: MainActivity?, type: AgreementType) {
        // With no activity or no agreement window, this does nothing beyond the dismissal the
        // entry already made.
        val window = activity?.getAgreementWindow() ?: return
        // The type is set before register so the window has it when it is registered.
        window.selectedPolicy = type
        window.register()
    }

    /** An entry closes the panel, then runs [onClick]. */
    @Composable
    private fun Item(icon: Int, text: Int, onClick: () -> Unit) {
        // The rounded clip bounds each entry's ripple to its own shape.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(dimensionResource(R.dimen.side_panel_round)))
                .clickable { dismiss(); onClick() }
                .padding(dimensionResource(R.dimen.side_panel_margin)),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.side_panel_margin)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the icon's height is fixed; its width follows from the drawable's aspect ratio.
            Image(painterResource(icon), null, Modifier.height(dimensionResource(R.dimen.side_panel_item_icon_height)))
            Text(stringResource(text), color = MaterialTheme.colors.primaryText)
        }
    }
}
