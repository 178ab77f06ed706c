/*
 * Shows the privacy policy and the user agreement in a dialog drawn over the screen as a mask.
 * register adds the window to the toast host's masks, and ContentOnMask lays out the dialog inside
 * the given box. Either dialog button, or the dialog leaving composition, removes the mask again
 * and clears showMask. Two tabs switch selectedPolicy, and the embedded WebView then loads the
 * matching document: the remote address when a network is available, the local one otherwise. The
 * dialog is sized from the root layout once it has been positioned and a context is set.
 */
package net.britefen.reader.sidefeature

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.viewinterop.AndroidView
import app.network.NetworkUtils
import app.ui.DialogScaffold
import app.ui.HintDialog
import app.ui.ScreenMask
import app.ui.ScreenMaskManager
import net.britefen.reader.MainActivity
import net.britefen.reader.R

/**
 * context may stay null, and without it the dialog size never leaves zero.
 */
class AgreementWindow(var context: Context? = null) : ScreenMask {
    override var alpha by mutableStateOf(0F)
    var showMask by mutableStateOf(false)

    /**
     * Each constant resolves its own string resources, so another document needs a constant that
     * supplies both URIs.
     */
    enum class AgreementType {
        PRIVACY_POLICY {
            override fun getRemoteUri(context: Context) = context.getString(R.string.privacy_policy_remote_uri)
            override fun getLocalUri(context: Context) = context.getString(R.string.privacy_policy_local_uri)
        },
        USER_AGREEMENT {
            override fun getRemoteUri(context: Context) = context.getString(R.string.user_agreement_remote_uri)
            override fun getLocalUri(context: Context) = context.getString(R.string.user_agreement_local_uri)
        };

        abstract fun getRemoteUri(context: Context): String
        abstract fun getLocalUri(context: Context): String
    }

    /**
     * Read by the tab selection state and by the WebView update, so changing it switches the
     * highlighted tab and loads the other document.
     */
    var selectedPolicy by mutableStateOf(AgreementType.PRIVACY_POLICY)


    @Composable
    override fun ContentOnMask(scope: BoxScope) {
        scope.PolicyWindowLayout()
    }

    @Composable
    private fun BoxScope.PolicyWindowLayout() {
        // Runs once for its key on first composition, turning on showMask after the window has
        // entered composition.
        LaunchedEffect(this) {
            showMask = true
        }

        val padding = PaddingValues(dimensionResource(2131165340), dimensionResource(2131165341))
        val radius = dimensionResource(2131165339)

        // size of the dialog, derived from the size of the root layout
        var size by remember { mutableStateOf(Size.Zero) }
        // Size starts at zero, so the dialog is first laid out with zero size until
        // onGloballyPositioned measures the root and the result is converted to dp here.
        val dialogSize = with(LocalDensity.current) { size.toDpSize() }

        // Both buttons ignore their index and close the window through unregister.
        DialogScaffold(
            Modifier.align(Alignment.Center)
                .size(dialogSize)
                .onGloballyPositioned {
                    // The root layout's pixel size goes to computeDialogSize, and writing the
                    // returned Size into state recomposes the dialog at that size.
                    val rootSize = it.findRootCoordinates().size.toSize()
                    context?.let { context ->
                        size = HintDialog.computeDialogSize(context, rootSize)
                    }
                },
            showMask,
            listOf(stringResource(2131820577), stringResource(2131820578)),
            listOf(
                selectedPolicy == AgreementType.PRIVACY_POLICY,
                selectedPolicy == AgreementType.USER_AGREEMENT
            ),
            { position: Int ->
                selectedPolicy = when (position) {
                    // Positions 0 and 1 follow the order of the two tab titles, and any other
                    // index keeps the current selection.
                    0 -> AgreementType.PRIVACY_POLICY
                    1 -> AgreementType.USER_AGREEMENT
                    else -> selectedPolicy
                }
            },
            listOf(stringResource(2131820576), stringResource(2131820575)),
            listOf(HintDialog.ButtonStyle.NORMAL, HintDialog.ButtonStyle.HIGHLIGHT),
            { _: Int ->
                unregister()
            },
            padding,
            radius,
            false
        ) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // A transparent background lets the dialog's own surface show behind the
                        // page.
                        setBackgroundColor(Color.Transparent.toArgb())
                    }
                },
                modifier = Modifier.fillMaxHeight(),
                update = { web ->
                    val url = if (NetworkUtils.isNetworkAvailable(web.context)) {
                        // Network availability is checked each time update runs, so the same
                        // update can pick the remote copy at one time and the local copy at
                        // another.
                        selectedPolicy.getRemoteUri(web.context)
                    } else {
                        selectedPolicy.getLocalUri(web.context)
                    }

                    web.loadUrl(url)
                    web.webViewClient = object : WebViewClient() {
                        // Every navigation the page attempts, such as following a link, is
                        // cancelled and the current document's URL is loaded instead, so the view
                        // stays on the agreement.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            view.loadUrl(url) // redirect to target url
                            return true
                        }
                    }
                }
            )

            // Leaving composition by any route removes the mask and clears showMask, the same as
            // the button path.
            DisposableEffect(this) {
                onDispose {
                    MainActivity.getToastHost().removeMask(this@AgreementWindow)
                    showMask = false
                }
            }
        }
    }


    fun unregister() {
        MainActivity.getToastHost().removeMask(this)
        showMask = false
    }

    fun register() {
        // This only adds the mask; showMask is turned on later, when the content is first
        // composed.
        MainActivity.getToastHost().addMask(this)
    }


    override fun attachManager(mask: ScreenMaskManager) {
    }
}
