/*
 * Answers page background questions, falling back to defaults when there is no page, applies
 * background color changes, and paints a page's ruled, grid or dot pattern. A color change runs
 * from applyBackgroundColor to resetBackground. resetBackground stores the color through
 * setBackgroundColor, cancels both animators and repaints via drawPageBackground. Continuous fixed
 * pages are handed to panelManager.reDrawBackground, and other layouts are painted straight onto
 * the given canvas. drawGrid stands apart from that flow and only reads the page's mode and
 * interval.
 */
package app.note

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.gson.BackgroundType

class BackgroundRenderer(val panelManager: PanelManager) {

    companion object Defaults {
        fun getDefaultColor(): Int = PanelManager.DEFAULT_BACKGROUND_COLOR
        fun getDefaultInterval(): Int = PanelManager.DEFAULT_BACKGROUND_INTERVAL
    }

    fun getContext(): Context {
        return panelManager.getContext()
    }

    private var pending = false

    fun isPending(): Boolean {
        return pending
    }

    fun isEnabled(): Boolean {
        return isPageBackgroundEnabled(panelManager.getCurrentPage())
    }

    fun getBackgroundColor(): Int {
        // With no current page, the panel manager's default color is returned.
        val pageInfo = panelManager.getCurrentPage() ?: return PanelManager.DEFAULT_BACKGROUND_COLOR
        return pageInfo.getBackgroundColor()
    }

    fun getCurrentGridColor(): Int {
        return getPageGridColor(panelManager.getCurrentPage())
    }

    fun getPageGridColor(pageInfo: Page?): Int {
        return pageInfo?.getGridColor()
            ?: PanelManager.calculateGridColor(Defaults.getDefaultColor())
    }

    /**
     * Assist is nothing for document pages, for unlimited pages whose width or height is zero or
     * below, and when a session is given that is not in fixed-page mode; a null session skips that
     * last test.
     */
    fun getBackgroundAssist(noteSession: NoteSession?, pageInfo: Page): BackgroundAssist {
        if (pageInfo.isDocumentPage()) {
            return BackgroundAssist.nothing
        }
        if (!pageInfo.getInfo().limited && (pageInfo.getInfo().width <= 0f || pageInfo.getInfo().height <= 0f)) {
            return BackgroundAssist.nothing
        }
        if (noteSession != null && !PanelManager.isFixedPageMode(noteSession.noteInfo)) {
            return BackgroundAssist.nothing
        }
        return pageInfo.info.backgroundAssist
    }

    fun getPageBackgroundColor(pageInfo: Page?): Int {
        return pageInfo?.getBackgroundColor() ?: Defaults.getDefaultColor()
    }

    fun getPageGridInterval(pageInfo: Page?): Int {
        return pageInfo?.getGridInterval() ?: Defaults.getDefaultInterval()
    }

    fun getPageBackgroundMode(pageInfo: Page?): Int {
        return pageInfo?.getBackgroundMode() ?: PanelManager.DEFAULT_BACKGROUND_MODE
    }

    /**
     * Returns -1 when there is no current page and 0 otherwise. The background is repainted only
     * when a background canvas exists, while the dirty flag and the action change are raised in
     * both cases. For example, 0x00FFFFFF has no alpha bits and is replaced by the page's color,
     * while 0xFFFFFFFF is kept.
     */
    fun applyBackgroundColor(rawColor: Int, applyToAllPages: Boolean, forceReset: Boolean): Int {
        var color = rawColor
        val page = panelManager.getCurrentPage() ?: return -1
        getPageBackgroundColor(page)
        // no alpha bits set: fall back to the page's own background color
        if ((color and -0x1000000) == 0) {
            color = getPageBackgroundColor(page)
        }
        page.getBackgroundMode()
        if (panelManager.getBackgroundCanvas() != null) {
            resetBackground(color)
            panelManager.drawScreen()
        }
        panelManager.setDirty(true)
        panelManager.triggerActionChanged()
        return 0
    }

    /**
     * Stores the color, cancels any running background or page animation, then repaints the
     * background canvas and marks the panel dirty.
     */
    fun resetBackground(colorOverride: Int) {
        setBackgroundColor(colorOverride)
        if (backgroundAnimator != null && backgroundAnimator!!.isRunning()) {
            backgroundAnimator!!.cancel()
        }
        if (pageAnimator != null && pageAnimator!!.isRunning()) {
            pageAnimator!!.cancel()
        }
        val canvas = panelManager.getBackgroundCanvas()
        drawPageBackground(canvas, colorOverride)
        panelManager.setDirty(true)
    }

    var backgroundAnimator: ValueAnimator? = null
    var pageAnimator: ValueAnimator? = null

    fun isLockedLeftTop2(): Boolean {
        val page = panelManager.getCurrentPage() ?: return false
        return page.getPageInfo().isLockedLeftTop()
    }

    fun isPageBackgroundEnabled(pageInfo: Page?): Boolean {
        return true
    }

    fun drawPageBackground(canvas: Canvas, backgroundColor: Int) {
        val page = panelManager.getCurrentPage() ?: return
        if (panelManager.isContinuousFixedPages()) {
            panelManager.reDrawBackground()
        } else {
            canvas.drawColor(page.getBackgroundColor())
            panelManager.drawBackground(canvas)
        }
    }

    /**
     * In page-unique mode every current page gets the color and no action change is triggered.
     * Otherwise only the current page gets it, a document page also copies it into the note info,
     * and an action change follows.
     */
    fun setBackgroundColor(color: Int) {
        if (panelManager.isPageUniqueMode()) {
            for (page in panelManager.getCurrentPages()) {
                page.setDocumentColor(color)
            }
        } else {
            val page = panelManager.getCurrentPage() ?: return
            if (page.isDocumentPage()) {
                panelManager.getNoteInfo().setDocumentColor(color)
            }
            page.setDocumentColor(color)
            panelManager.triggerActionChanged()
        }
    }

    fun drawGrid(
        canvas: Canvas,
        pageInfo: Page,
        color: Int,
        width: Int,
        height: Int
    ) {
        val mode = BackgroundType.get(pageInfo.getBackgroundMode())
        // The empty background type draws nothing.
        if (mode == BackgroundType.empty) {
            return
        }
        pageInfo.isBackgroundGridMovable()
        // The step is the larger side divided by the grid interval: a 1080 by 1920 page with
        // interval 30 gives 1920 / 30 = 64. An interval of 0 gives an infinite step, so each loop
        // below runs at most once.
        val count = pageInfo.getGridInterval()
        val widthF = width.toFloat()
        var step = widthF / count.toFloat()
        if (width < height) {
            step = height.toFloat() / count.toFloat()
        }
        // Dot scale is 2 for accelerated 4k drawing, 1 for other accelerated drawing, and the
        // display density otherwise.
        val scale = if (PaintView.isAccelerate()) {
            if (PaintView.is4k) 2f else 1f
        } else {
            getContext().getResources().getDisplayMetrics().density
        }
        val paint = Paint()
        paint.setStyle(Paint.Style.STROKE)
        paint.setColor(color)
        if (mode == BackgroundType.lattice) {
            paint.setStrokeWidth(1.6f * scale)
            paint.setStrokeCap(Paint.Cap.ROUND)
            paint.setAntiAlias(true)
        } else {
            paint.setStrokeWidth(1f)
        }
        // drawLines reads four floats per segment, x0 y0 x1 y1. Grid mode adds vertical lines at
        // each step across the width, and grid and line modes add horizontal lines down the
        // height, both starting at 0.
        val points: MutableList<Float?> = ArrayList<Float?>()
        if (mode == BackgroundType.grid) {
            var x = 0f
            while (x <= widthF) {
                points.add(x)
                points.add(0f)
                points.add(x)
                points.add(height.toFloat())
                x += step
            }
        }
        if (mode == BackgroundType.grid || mode == BackgroundType.line) {
            var y = 0f
            while (y <= height) {
                points.add(0f)
                points.add(y)
                points.add(widthF)
                points.add(y)
                y += step
            }
        }
        if (points.size > 0) {
            val values = FloatArray(points.size)
            var index = 0
            for (value in points) {
                values[index] = value!!
                index++
            }
            canvas.drawLines(values, paint)
        }
        // Lattice dots sit at the centre of each cell, starting half a step in: with step 64 the
        // first dots fall at 32, 96 and 160. points is still empty here because lattice adds no
        // lines, and drawPoints reads it as x, y pairs.
        if (mode == BackgroundType.lattice) {
            var x = step / 2
            val yStart = x
            while (x <= widthF) {
                var y = yStart
                while (y <= height) {
                    points.add(x)
                    points.add(y)
                    y += step
                }
                x += step
            }
            val values = FloatArray(points.size)
            var index = 0
            for (value in points) {
                values[index++] = value!!
            }
            canvas.drawPoints(values, paint)
        }
    }
}
