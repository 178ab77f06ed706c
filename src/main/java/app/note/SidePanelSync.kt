/*
 * Keeps a side panel's zoom and scroll in step with a main panel, and works out how far to scroll
 * a panel so a page fills or is centered in the view. syncSidePanel sets scale and offset on the
 * side manager, either from explicit values or from where the main manager's screen origin falls
 * in image space, then rerenders all of it. computeScrollOffset maps a page rectangle to screen
 * coordinates and returns per-axis deltas as an Offset2D.
 */
package app.note

import android.graphics.RectF
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.utils.Utils

class SidePanelSync {
    class SidePanelSyncHelper {
        // 同步侧面板的缩放与偏移
        fun syncSidePanel(mainPanelManager: PanelManager,
                          sidePanelManager: PanelManager,
                          scaleX: Float?,
                          offsetX: Float,
                          offsetY: Float) {

            // An explicit scale wins. Without one, a main panel that is not link-zoomed forces
            // 3.0, and a link-zoomed one leaves the side scale unchanged.
            if (scaleX != null) {
                sidePanelManager.scale(scaleX)
            } else if (!mainPanelManager.isLinkZoom) {
                sidePanelManager.scale(3.0f)
            }

            // Either offset being zero triggers derivation for both axes. For example, offsetX 0
            // with offsetY 50 ignores the 50.
            if (Utils.isZero(offsetX.toDouble()) || Utils.isZero(offsetY.toDouble())) {
                if (sidePanelManager.isFixedPageMode) {
                    // Only when the main page's image y 0 lies above the screen top is the side
                    // panel aligned to the image y at the main screen's top. Otherwise it goes to
                    // 0.
                    val defDy = if (mainPanelManager.toScreenPosY(0f) < 0f) {
                        val mainTopLinkDy = mainPanelManager.toImagePosY(0f)
                        sidePanelManager.getOffsetYForPosition(0f, mainTopLinkDy)
                    } else {
                        0f
                    }

                    sidePanelManager.offset(0f, defDy)
                } else {
                    val mainLinkDx = mainPanelManager.toImagePosX(0f)

                    val mainLinkDy = mainPanelManager.toImagePosY(0f)

                    sidePanelManager.offset(
                        sidePanelManager.getOffsetXForPosition(0f, mainLinkDx),
                        sidePanelManager.getOffsetYForPosition(0f, mainLinkDy)
                    )
                }
            } else {
                // Both offsets are non-zero, so they are applied unchanged.
                sidePanelManager.offset(offsetX, offsetY)
            }

            sidePanelManager.reRenderAll(true)
        }

        // 计算让页面在视图中可见所需的滚动偏移
        fun computeScrollOffset(manager: PanelManager,
                                page: Page,
                                matrix: ShapeMatrix? = null,
                                scale: Float? = null): Offset2D {
            var scrollToXDelta = 0f
            var scrollToYDelta = 0f

            // 页面信息
            val pageShape = page.info

            val pageOperator = manager.drawHandler

            val noteInfo = manager.noteInfo

            val hasExtend = noteInfo.hasExtend()

            // The page width comes from getFixedPageWidth and the height from the page info, both
            // in image units before mapping.
            val pageRect = RectF(0f, 0f, manager.getFixedPageWidth(page, 0), pageShape.height)

            val screenRect = RectF(pageRect)

            // A given matrix takes precedence over the page's own matrix for this manager.
            manager.rectFToScreenPos(screenRect, ShapeMatrix(matrix ?: page.getMatrixFor(manager)))


            val vWidth = manager.width
            val vHeight = manager.height

            // The 2-pixel slack treats a page almost as tall as the view as filling it. The top
            // gap is checked before the bottom one.
            if (screenRect.height() + 2 >= vHeight) {
                // 页面不矮于视图时，消除上方或下方的空白
                if (screenRect.top > 0) {
                    scrollToYDelta = screenRect.top
                } else if (screenRect.bottom < vHeight) {
                    scrollToYDelta = screenRect.bottom - vHeight
                }
            } else {
                // 面板上下显示，图形居中
                val top = (vHeight - screenRect.height()) / 2
                // Example: vHeight 1000 and page height 600 give a target of top 200 and bottom
                // 800. A page top at 300 yields a delta of 100.
                val bottom = vHeight - top
                when {
                    screenRect.top > top -> {
                        scrollToYDelta = screenRect.top - top
                    }
                    screenRect.bottom < bottom -> {
                        scrollToYDelta = screenRect.bottom - bottom
                    }
                }
            }

            if (screenRect.width() + 2 >= vWidth) {
                // 页面不窄于视图时，消除左侧或右侧的空白
                if (screenRect.left > 0) {
                    scrollToXDelta = screenRect.left
                } else if (screenRect.right < vWidth) {
                    scrollToXDelta = screenRect.right - vWidth
                }
            } else {
                // 面板左右显示，图形居中
                val left = (vWidth - screenRect.width()) / 2
                val right = vWidth - left
                when {
                    screenRect.left > left -> {
                        scrollToXDelta = screenRect.left - left
                    }
                    screenRect.right < right -> {
                        scrollToXDelta = screenRect.right - right
                    }
                }

                // Applies only when the page is narrower than the view and at least one extension
                // is below 0.01. A right extension adds half its screen width; otherwise half the
                // view width, less half the left extension's screen width, is subtracted.
                if (hasExtend && (noteInfo.extendRight < 0.01f || noteInfo.extendLeft < 0.01f)) {
                    if (noteInfo.extendRight > 0.01f) {
                        scrollToXDelta += manager.toScreenWidth(pageShape.width * noteInfo.extendRight / 2)
                    } else {
                        scrollToXDelta -= vWidth / 2 - manager.toScreenWidth(pageShape.width * noteInfo.extendLeft / 2)
                    }
                }
            }

            return Offset2D(scrollToXDelta, scrollToYDelta)
        }
    }

    companion object {
        @JvmField
        val helper = SidePanelSyncHelper()
    }
}
