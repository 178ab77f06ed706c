package com.obtenor.paint.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager

/**
 * The view a document window hosts for a note: it draws the bound panel and hands it every touch.
 */
class PanelGlView(context: Context) : View(context), View.OnTouchListener {
    @JvmField
    var mPanelManager: PanelManager? = null

    @JvmField
    var mContext: Context = context

    init {
        setOnTouchListener(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPanelManager?.updateScreen(canvas, null)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val manager = mPanelManager ?: return false
        // An up event ends the finger motion; other events are copied, since the framework reuses them.
        val isUp = event.actionMasked == MotionEvent.ACTION_UP
        manager.setFingerMotion(!isUp, if (isUp) null else MotionEvent.obtain(event))
        return manager.onTouch(event)
    }

    companion object {
        /** Drops the matrix a page keeps for a panel other than its own, so it is taken anew. */
        @JvmStatic
        fun clearPageCache(page: Page?) {
            page?.cachedShapeMatrix = null
        }
    }
}
