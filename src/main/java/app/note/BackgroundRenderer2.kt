/*
 * Paints one page's background into a PDF content stream by one of three paths: a custom
 * background page drawn recursively with its materials, an image file scaled to the page, or a
 * solid fill with optional ruled lines, square grid, dot lattice and Cornell rule lines. The solid
 * path flips the y axis, so positions from PanelManager's toScreenPos and toImagePos helpers,
 * which apply sm, can be written directly. Grid geometry is gathered into flat float arrays for
 * the drawLines and drawDots extensions, which only build paths, so each batch ends with stroke or
 * fill.
 */
package app.note

import android.graphics.Color
import android.graphics.Rect
import app.ocr.PdfRenderer
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.ShapeMatrix
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.gson.BackgroundType
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.Utils
import java.io.File
import java.io.IOException
import com.lowagie.text.DocumentException
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfGState

class BackgroundRenderer2 {
    companion object {
        @Throws(IOException::class, DocumentException::class)
        fun drawBackground(manager: PanelManager, page: Page, canvas: PdfContentByte, width: Float, height: Float, sm: ShapeMatrix) {
            // Every way out of this method ends with one restoreState to match this saveState. Keep them paired
            // when adding a return.
            canvas.saveState()
            // A custom background runs this whole renderer for the referenced page, then draws
            // that page's materials on top; Image materials have setDrawImmediate(true) only
            // around their own drawToPdf call.
            if (page.backgroundMode == BackgroundType.custom.ordinal && page.customBackgroundPage != null) {
                drawBackground(manager, page.customBackgroundPage!!, canvas, width, height, sm)
                for (op in page.customBackgroundPage!!.currentMaterials) {
                    if (op is Image) {
                        op.setDrawImmediate(true)
                    }
                    op.drawToPdf(canvas, height, sm, page)
                    if (op is Image) {
                        op.setDrawImmediate(false)
                    }
                }
                canvas.restoreState()
                return
            }
            // An image page is used only when its file exists; otherwise drawing falls through to
            // the color and grid path.
            if (page.isImagePage && File(page.backgroundPath).exists()) {
                val img = com.lowagie.text.Image.getInstance(page.backgroundPath)
                img.setAbsolutePosition(0f, 0f)
                page.ensureBitmap()
                // The scale is the target size over the image's size, passed multiplied by 100.
                // For example, a width of 600 over a plain width of 300 gives 2, passed as 200.
                val scaleX = width / img.plainWidth
                val scaleY = height / img.plainHeight
                img.scalePercent(scaleX * 100, scaleY * 100)
                canvas.addImage(img)
                canvas.restoreState()
                return
            }

            // 翻转y轴，使用与屏幕一致的坐标系
            canvas.concatCTM(1f, 0f, 0f, -1f, 0f, height)

            // draw background
            var bgColor = page.backgroundColor
            var gridColor = page.gridColor

            // While a PDF is being saved, both colors go through BitmapUtils.toGreyAndInverse, and
            // a background whose red channel then exceeds 180 is replaced by pure white.
            if (PdfRenderer.savingPdf) {
                bgColor = BitmapUtils.toGreyAndInverse(bgColor)
                if (Color.red(bgColor) > 180) {
                    bgColor = Color.WHITE
                }

                gridColor = BitmapUtils.toGreyAndInverse(gridColor)
            }
            val bgType = BackgroundType.get(page.backgroundMode)
            val gridInterval = page.gridInterval

            System.currentTimeMillis()

            // sm may be NAN, fix it
            if (sm.scaleX.isNaN() || sm.scaleX.isInfinite()) {
                sm.scaleX = 1.0f
            }
            // These corrections are written into sm itself, so the caller's matrix keeps them
            // after this call.
            if (sm.offsetX.isNaN()) {
                sm.offsetX = 0.0f
            }
            if (sm.offsetY.isNaN()) {
                sm.offsetY = 0.0f
            }
            val rect = Rect(0, 0, width.toInt(), height.toInt())
            rect.set(0, 0, width.toInt(), height.toInt())

            // The background is filled in its own saved state and before the opacity below is set,
            // so it stays fully opaque while grid lines, dots and Cornell lines use the page
            // alpha.
            canvas.saveState()
            canvas.setRGBColorFill(Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor))
            canvas.rectangle(0f, 0f, width, height)
            canvas.fill()
            canvas.restoreState()

            canvas.setRGBColorStroke(Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor))
            canvas.setRGBColorFill(Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor))
            val paintParams = PdfGState()

            // Opacity is the stored value divided by 255, so 255 is opaque and 128 gives about
            // 0.5.
            val alpha = (page.backgroundAlphaPercent / 255f)
            paintParams.setStrokeOpacity(alpha)
            paintParams.setFillOpacity(alpha)

            canvas.setGState(paintParams)

            var width = sm.scaleX
            if (width < 1.0) width = 1.0f
            canvas.setLineWidth(width)

            var maxX: Float = rect.right.toFloat()

            var maxY: Float = rect.bottom.toFloat()

            var minX: Float = rect.left.toFloat()

            var minY: Float = rect.top.toFloat()

            //draw grid
            val gridLines = ArrayList<Float>()

            //最小的有效网络间隔
            val minBackgroundInterval = Utils.dpiTopixel(manager.context, 3)

            if (bgType == BackgroundType.grid || bgType == BackgroundType.line) {
                // Nothing is drawn unless one interval on screen is wider than 3 dp in pixels; if
                // 3 dp is 6 pixels, an interval of 20 needs a scale above 0.3.
                if (gridInterval * sm.scaleX > minBackgroundInterval) {
                    var minx = manager.toImagePosX(minX, sm)
                    var miny = manager.toImagePosY(minY, sm)
                    // Start points are snapped down to a multiple of the interval so lines stay
                    // aligned to image coordinates: 47 with an interval of 20 becomes 40, and
                    // since Kotlin's remainder keeps the sign, -47 becomes -40.
                    minx -= minx % gridInterval
                    miny -= miny % gridInterval
                    // 画横的网格线
                    var y = miny.toInt()
                    // Each horizontal line adds four floats, x0, y0, x1, y1, spanning the full
                    // width; rows continue while the screen y is within the page.
                    while (manager.toScreenPosY(y.toFloat(), sm) <= maxY) {
                        gridLines.add(0f)
                        gridLines.add(manager.toScreenPosY(y.toFloat(), sm))
                        gridLines.add(maxX)
                        gridLines.add(manager.toScreenPosY(y.toFloat(), sm))
                        y += gridInterval
                    }

                    // 画竖的网格线
                    var x = minx.toInt()
                    // The line style stops after the horizontal rules; only grid adds vertical
                    // lines, each spanning the full height.
                    if (bgType == BackgroundType.grid) {
                        while (manager.toScreenPosX(x.toFloat(), sm) <= maxX) {
                            gridLines.add(manager.toScreenPosX(x.toFloat(), sm))
                            gridLines.add(0f)
                            gridLines.add(manager.toScreenPosX(x.toFloat(), sm))
                            gridLines.add(maxY)

                            x += gridInterval
                        }
                    }
                }

                //画背景网格
                if (gridLines.size > 0) {
                    val arr = FloatArray(gridLines.size)
                    var idx = 0;
                    gridLines.forEach {
                        arr[idx] = it
                        idx++;
                    }

                    // All segments form one path, so a single stroke draws them with the current
                    // color, width and opacity.
                    canvas.drawLines(arr)
                    canvas.stroke()
                }

            } else if (bgType == BackgroundType.lattice) {
                //绘制点矩阵，无网格线，仅画点
                if (gridInterval * sm.scaleX > minBackgroundInterval) {
                    // Dots use a stroke width of 3 dp times the scale, and drawDots gets half of
                    // it as the radius.
                    width = sm.scaleX * Utils.dpiTopixel(manager.context, 3)
                    canvas.setLineWidth(width)
                    var minx = manager.toImagePosX(minX, sm)
                    var miny = manager.toImagePosY(minY, sm)
                    minx -= minx % gridInterval
                    // The lattice starts one interval past the snapped point, so with 47 and an
                    // interval of 20 the first column is at 60, not 40.
                    minx += gridInterval
                    miny -= miny % gridInterval
                    miny += gridInterval

                    var x = minx.toInt()
                    // Columns are the outer loop and rows the inner; each dot adds one screen x
                    // and y pair.
                    while (manager.toScreenPosX(x.toFloat(), sm) <= maxX) {
                        var y = miny.toInt()
                        while (manager.toScreenPosY(y.toFloat(), sm) <= maxY) {
                            gridLines.add(manager.toScreenPosX(x.toFloat(), sm))
                            gridLines.add(manager.toScreenPosY(y.toFloat(), sm))
                            y += gridInterval;
                        }

                        x += gridInterval
                    }

                    val arr = FloatArray(gridLines.size)
                    var idx = 0;
                    gridLines.forEach {
                        arr[idx] = it
                        idx++;
                    }

                    canvas.drawDots(arr, width / 2)
                    canvas.fill()
                }
            }

            // draw cornell line
            if (page.pageInfo.backgroundAssist == BackgroundAssist.cornell) {
                // Only the first four page points are used, as two separate segments, 0 to 1 and 2
                // to 3; the color is the grid color with 0.4 saturation added and the width 4 dp
                // times scale, at least 2.
                val points = manager.getPagePoints(page, sm)
                val color = Utils.addColorSaturation(gridColor, 0.4f)
                canvas.setRGBColorStroke(Color.red(color), Color.green(color), Color.blue(color))
                var width = Utils.dpiTopixel(manager.context, 4) * sm.scaleX
                if (width < 2f)
                    width = 2f
                canvas.setLineWidth(width)

                canvas.drawLine(points[0].x, points[0].y, points[1].x, points[1].y)
                canvas.drawLine(points[2].x, points[2].y, points[3].x, points[3].y)
                canvas.stroke()
            }

            // Matches the saveState at the top, which also drops the y flip and the opacity state.
            canvas.restoreState()
        }
    }
}
