package com.obtenor.paint.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import java.io.File

class ClipBoardUtils {
    companion object {

        fun imageToClipBoard(context: Context, imageFile: File) {
            val clipboard: ClipboardManager = (context.getSystemService(Context.CLIPBOARD_SERVICE)) as ClipboardManager

            // A missing file leaves the clipboard unchanged.
            if (!imageFile.exists()) return

            clipboard.setPrimaryClip(newImageUri(context, imageFile))
        }

        fun newImageUri(context: Context, imageFile: File): ClipData {
            val imageContentUri = Utils.getImageContentUri(context, imageFile)
            val item = ClipData.Item(imageContentUri)

            return ClipData("note", arrayOf("image/*"), item)
        }
    }
}
