/*
 * Coordinates note ownership with other apps through permission-guarded broadcasts. onReceive
 * drops any broadcast whose "package" extra names this app, then dispatches on the action. A
 * request about a note removes that note from the shared pool unless it is the one open here, and
 * answers with a response when this app is showing it. A response marks the current note as opened
 * by the named app, and a close notice clears that mark. register must come before unregister.
 */
package net.britefen.reader.reading

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import app.storage.Screen
import com.obtenor.paint.core.PanelManager
import net.britefen.reader.MainActivity
import net.britefen.reader.R

@Suppress("FunctionName")
class ReadingBroadcastManager(private val readingManager: ReadingManager) : BroadcastReceiver() {
    /**
     * Both properties are getters, so each access reads the editor state current at that moment
     * rather than one captured at construction.
     */
    private val panelManager get() = readingState.getPanelManager()
    private val readingState get() = readingManager.editorState

    /**
     * @return whether the broadcast was sent by this application itself.
     */
    private fun Intent.isInvalid(context: Context): Boolean = getStringExtra(
            "package"
    ) == context.packageName


    private fun onNoteClosed(context: Context, intent: Intent) {
        // A close notice without a "note" extra is ignored, and the host-app mark is reset only
        // when the closed path equals the note open here.
        val notePath = intent.getStringExtra("note") ?: return

        if (panelManager?.notePath == notePath) {
            readingState.resetHostApp()
        }
    }

    private fun onRequestNoteOpened(context: Context, intent: Intent) {
        val otherApp = intent.getStringExtra("note")

        val notePath = panelManager?.notePath
        if (otherApp != null && otherApp != notePath) { // release the note requested by the other application
            val notePool = PanelManager.notePool
            notePool.removeNote(otherApp)
        }

        // Replies only when not hosted in MainActivity or when its fragment is on the reading
        // screen, and only for a non-empty path equal to the requested one.
        val activity = context as? MainActivity
        if (activity == null || activity.getFragmentState() == Screen.READING) {
            if (!notePath.isNullOrEmpty() && notePath == otherApp) {
                val intent = Intent("net.britefen.action.response_note_is_opened").apply {
                    putExtra("note", notePath)
                    putExtra("package", context.packageName)
                    putExtra("app", context.resources.getString(R.string.app_name))
                }

                // The reply carries this app's package, so when it reaches this receiver the
                // isInvalid check discards it.
                context.sendBroadcast(intent, PERMISSION)
            }
        }
    }

    private fun onNoteOpenedResponse(context: Context, intent: Intent) {
        // A missing "app" extra becomes an empty name, while a missing "note" extra drops the
        // response.
        val otherApp = intent.getStringExtra("app") ?: ""
        val path = intent.getStringExtra("note") ?: return

        if (panelManager?.notePath == path) {
            readingState.setOpenedByHostApp(otherApp)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context, intent or action ends handling without any effect.
        context ?: return
        intent ?: return

        val action = intent.action ?: return

        if (!intent.isInvalid(context)) {
            when (action) {
                "net.britefen.action.request_is_opened_note" -> onRequestNoteOpened(context, intent)
                "net.britefen.action.response_note_is_opened" -> onNoteOpenedResponse(context, intent)
                "net.britefen.action.note_closed" -> onNoteClosed(context, intent)

            }
        }
    }

    fun register(context: Context) {
        val filter = IntentFilter().apply {
            addAction("net.britefen.action.request_is_opened_note")
            addAction("net.britefen.action.response_note_is_opened")
            addAction("net.britefen.action.note_closed")
        }
        // Exported so other apps can deliver these actions, but only senders holding PERMISSION
        // are accepted.
        ContextCompat.registerReceiver(context, this, filter, PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
    }

    fun unregister(context: Context) {
        // Android throws IllegalArgumentException if this receiver is not currently registered, so
        // call this only after register.
        context.unregisterReceiver(this)
    }
    companion object {
        /** The companion apps' signature permission: only they may send and receive these broadcasts. */
        const val PERMISSION = "net.britefen.permission.OPENED_NOTE"
    }
}
