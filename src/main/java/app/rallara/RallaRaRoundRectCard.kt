/*
 * Draws a rounded-rectangle mind-map card on an Android canvas: a title laid out at the top, a
 * white panel of excerpted text and image items below it, and, depending on the card's interaction
 * state, a shadow, hover fill, selection, dashed or highlight outline, or a temporary bracket link
 * toward a drop position. Listeners registered on the bound MindCard rebuild the title layout or
 * the item drawables, then recompute the height and call the board's layout check and its owner's
 * clearDrawer; the mark listener only recolors the card and its bracket links. The items list is
 * shared by updateItems and the drawing code and is guarded by itemsLock. Geometry is kept in
 * canvas units and converted to screen units through the supplied Matrix at draw time, and stroke
 * widths changed temporarily on the shared paints are put back after each draw.
 */
package app.rallara

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.Log
import net.britefen.reader.R
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.Paint as ComposePaint
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import mindmap.CardAppearance
import mindmap.CardDropListener
import mindmap.MindCard
import mindmap.MindLinkAppearance
import mindmap.MindMapStateListener
import mindmap.NameChangeListener
import excerpt.ExcerptDrawable
import excerpt.ExcerptedItem
import excerpt.ExcerptedImage
import excerpt.MarkColor
import excerpt.StringItem
import org.xmlpull.v1.XmlSerializer
import theme.cardTextColor
import app.diagnostics.UniqueArrayList

/**
 * 地平树 圆角卡片（内部竖直排列 标签、文字和图片摘录）。模型见[MindCard]。
 *
 * 视图通过[NameChangeListener]、[CardDropListener]、[MindMapStateListener]更新 字、标星、摘录，改变其存储值或者安排重画。
 */
class RallaRaRoundRectCard(card: MindCard? = null) : RallaRaCard(card) {

    /**
     * 卡片主体的填充样式
     */
    private val cardStyle = StyleFactory.createCardStyle()

    /**
     * 标签的画笔 包含颜色 字号等排版信息
     */
    private val titlePaint = StyleFactory.createTitlePaint()

    /**
     * 标签文字的内边距
     */
    private var padding = 8f

    // listener

    /**
     * 标签改变时的侦听器
     */
    private val titleListener = object : NameChangeListener {
        // Rebuilds the title layout from the trimmed new title. A blank or whitespace-only title
        // leaves textLayout null, so getTextBlockHeight falls back to padding alone and
        // drawCardBody skips the label.
        override fun onNameChanged(oldTitle: String, newTitle: String) {
            textLayout = newTitle.trim().let {
                if (!it.isBlank()) {
                    // 创建动态布局
                    val layoutWidth = (width - padding * 2).toInt()
                    // Wrap width is the card width minus padding on both sides, taken at the
                    // moment of the change; at the default width of 250 that is 250 - 8 * 2 = 234
                    // pixels.
                    DynamicLayout.Builder.obtain(it, titlePaint, layoutWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .build()
                } else {
                    null
                }
            }
            // Recomputing the height must follow the new layout, because getTextBlockHeight reads
            // textLayout.height.
            invalidateCard()
        }
    }

    /** 标签文字的布局 无标签时为空 */
    private var textLayout: DynamicLayout? = null

    // Style

    /**
     * 摘录区域的填充画笔
     */
    private val outlineStyle = StyleFactory.createOutlineStyle()

    /**
     * 摘录文字的画笔
     */
    private val excerptPaint = StyleFactory.createExcerptPaint()


    /**
     * 摘录图片绘图使用的画笔
     */
    private val bitmapPaint = StyleFactory.createBitmapPaint()

    // 摘录空间定义
    /**
     * 卡片边框宽度和摘录内容的间隔
     */
    private var verticalGap = 4f

    /**
     * 摘录内容之间的间隔
     */
    private var itemGap = 4f

    /**
     * 摘录项目 文字、图片
     */
    private val items = mutableListOf<ExcerptDrawable?>()

    /**
     * 摘录项目改变时的侦听器
     */
    private val itemsListener = object : MindMapStateListener {
        // Rebuilds the item drawables from the card's new excerpt list, then asks the board's
        // layout to check itself and the owner to clear its drawer so the new height and content
        // are shown.
        override fun onUpdate(arrayList: UniqueArrayList<ExcerptedItem>) {
            updateItems(arrayList)
            val board = card?.board
            board?.appearance?.isLayoutReady()
            board?.owner?.clearDrawer()
        }
    }

    /**
     * 操作摘录提供对关联数据的线程同步
     */
    private val itemsLock = ReentrantLock()

    // 标记

    /**
     * 标记改变时更新卡片颜色
     */
    private val markListener = object : CardDropListener {
        // Only the new mark is used: its color value becomes the card fill and the color of every
        // arc-bracket link leaving this card.
        override fun onCardDropped(mindCard: MindCard, oldMark: MarkColor, newMark: MarkColor) {
            setStyleColor(newMark.colorValue)
        }
    }

    /**
     * 高亮框线画笔
     */
    private val highlightStyle = StyleFactory.createHighlightStyle()

    /**
     * 虚线框线画笔
     */
    private val dashedStyle = StyleFactory.createDashedStyle()

    /**
     * 悬停填充画笔
     */
    private val hoverStyle = StyleFactory.createHoverStyle()

    /**
     * 选取框线画笔
     */
    private val selectionStyle = StyleFactory.createSelectionStyle()

    /**
     * 卡片样式
     */
    companion object StyleFactory {
        // Shadow settings shared by createCardStyle and drawCardBody; NATIVE is the only
        // RenderMode, so both branches that test it always add the platform shadow layer.
        private val SHADOW_MODE = RenderMode.NATIVE
        private val SHADOW_COLOR = android.graphics.Color.argb(0.5f, 0f, 0f, 0f)

        /**
         * 正常卡片
         */
        fun createCardStyle(): ComposePaint {
            // The stroke width of 3 is not used for stroking (the style is Fill), but
            // updateMinHeight, updateItems and drawCardBody read it as the border thickness to
            // leave around the items.
            return ComposePaint().apply {
                color = Color.Black
                style = PaintingStyle.Fill
                strokeWidth = 3f
                isAntiAlias = true

                // 添加立体阴影 setShadowLayer 用于创建模糊阴影效果。第一个参数是模糊半径 第二个是x偏移 第三个是y偏移 第四个是阴影颜色
                when (SHADOW_MODE) {
                    // Initial shadow in canvas units; drawCardBody replaces it with screen-scaled
                    // values each time it draws with addShadow.
                    RenderMode.NATIVE -> this.asFrameworkPaint().setShadowLayer(3f + 1f, 1f, 1f, SHADOW_COLOR)
                    else -> {}
                }
            }
        }

        /**
         * 摘录区域的填充
         */
        fun createOutlineStyle(): ComposePaint {
            return ComposePaint().apply {
                color = Color.White
                style = PaintingStyle.Fill
                isAntiAlias = true
            }
        }

        /**
         * 摘录图片的画笔
         *  setAntiAlias	抗锯齿	开启后图片边缘更平滑，但可能略影响性能
         *  setFilterBitmap	双线性过滤	缩放时提升视觉效果（建议开启）
         *  setDither	抖动处理	色彩过渡更自然（建议开启）
         */
        fun createBitmapPaint(): Paint {
            return Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                isDither = true
            }
        }

        /**
         * 摘录文本的画笔：左对齐
         */
        fun createExcerptPaint(): TextPaint {
            return TextPaint().apply {
                color = cardTextColor.toArgb()
                textAlign = Paint.Align.LEFT
                textSize = 12f
                isAntiAlias = true  // 开启抗锯齿，使图形边缘更加平滑
                isDither = true     // 开启图像抖动，使色彩过度更加平滑
                isLinearText = true // 文字平滑显示，开启子像素显示，提高不同DPI屏幕的文字显示效果，使文字显示更加柔和
                isSubpixelText = true
                strokeJoin = Paint.Join.MITER
            }
        }

        /**
         * 选中填充画笔 普通卡片悬停
         */
        fun createHoverStyle(): ComposePaint {
            return ComposePaint().apply {
                color = Color.White
                style = PaintingStyle.Fill
                alpha = 0.5f
            }
        }

        /**
         * 选中边框画笔 普通卡片选中时
         */
        fun createSelectionStyle(): ComposePaint {
            return ComposePaint().apply {
                color = Color(0xFF2585EE)
                style = PaintingStyle.Stroke
                strokeWidth = 1.5f
                strokeJoin = StrokeJoin.Round
            }
        }

        /**
         * 虚线边框画笔
         */
        fun createDashedStyle(): ComposePaint {
            return ComposePaint().apply {
                color = Color.Gray
                style = PaintingStyle.Stroke
                strokeWidth = 3f
                strokeJoin = StrokeJoin.Miter
                floatArrayOf(12f, 7.9999995f).apply {
                    pathEffect = PathEffect.dashPathEffect(this)
                }
            }
        }

        /**
         * 高亮虚线边框画笔
         */
        fun createHighlightStyle(): ComposePaint {
            return ComposePaint().apply {
                color = Color(0xFF2585EE)
                style = PaintingStyle.Stroke
                strokeWidth = 3f
                strokeJoin = StrokeJoin.Miter
                floatArrayOf(12f, 7.9999995f).apply {
                    pathEffect = PathEffect.dashPathEffect(this)
                }
            }
        }

        /**
         * 标签的画笔：左对齐
         */
        fun createTitlePaint(): TextPaint {
            // 创建文字画笔
            return TextPaint().apply {
                color = cardTextColor.toArgb()
                textAlign = Paint.Align.LEFT
                //noinspection UseSpecifyTextSizeUnits
                textSize = 14f
                isAntiAlias = true  // 开启抗锯齿，使图形边缘更加平滑
                isDither = true     // 开启图像抖动，使色彩过度更加平滑
                isLinearText = true // 文字平滑显示，开启子像素显示，提高不同DPI屏幕的文字显示效果，使文字显示更加柔和
                isSubpixelText = true
                strokeJoin = Paint.Join.MITER
            }
        }

        /**
         * 将画布上的半径按变换矩阵换算到屏幕上
         * @param radius 画布像素半径
         * @param transformMat 缩放保持矩阵
         * @return 半径值
         */
        fun mapRadius(radius: Float, transformMat: Matrix): Float {
            // Used for the selection stroke width in drawCardBody; the other radius conversions in
            // this class call Matrix.mapRadius directly.
            return RallaRaLinkArcBrackets.scaleRadius(radius, transformMat)
        }
    }

    /**
     * 最小的宽度和高度
     */
    override var height: Float
        get() = super.height
        set(value) {
            // Floor of 26 keeps a card with no title and no items taller than its computed sum of
            // 16 + 0 + 3 = 19.
            super.height = max(value, 26f)
        }

    override var width: Float
        get() = super.width
        set(value) {
            // Width never drops below 150, which keeps the title wrap width and the item width
            // positive (150 - 16 = 134 and 150 - 14 = 136).
            super.width = max(value, 150f)
        }

    /**
     * Sets the default size before attaching to the card, because onCardChanged builds item
     * drawables whose width is derived from the current card width.
     */
    init {
        width = 250f
        height = 26f
        onCardChanged(null, card)
    }

    /**
     * Listeners come off the old card before going on the new one, so a card that is swapped out
     * no longer drives this view.
     */
    override fun onCardChanged(oldCard: MindCard?, newCard: MindCard?) {
        oldCard?.removeTitleListener(titleListener)
        oldCard?.removeMarkListener(markListener) // 移除星星标志
        oldCard?.removeItemListener(itemsListener) // 摘录记录
        newCard?.addTitleListener(titleListener)
        newCard?.addMarkListener(markListener)
        newCard?.addItemListener(itemsListener)
        // With no new card an empty list is passed, which clears the items and shrinks the height
        // back to the title block.
        val items = newCard?.excerptedItems ?: UniqueArrayList()
        updateItems(items)
    }

    /**
     * The copy starts unbound; no card, listeners or items are carried over.
     */
    override fun copy(): CardAppearance {
        return RallaRaRoundRectCard()
    }

    override fun createLinkAppearance(): MindLinkAppearance {
        return RallaRaLinkArcBrackets()
    }

    /**
     * 在卡片外围绘制圆角框线，已有虚线效果时按周长重算虚线
     *
     * @param canvas 画布
     * @param style 框线样式
     * @param cornerRadius 圆角半径
     * @param stroke_dim 框线向外扩展的距离
     * @param transformMat 缩放保持矩阵
     * @return 始终为true
     */
    private fun drawRoundRectOutline(
            canvas: Canvas, style: ComposePaint, // 用于矩形，而不是文字
            cornerRadius: Float, // 弧角半径
            stroke_dim: Float,
            transformMat: Matrix
    ): Boolean {
        // 外扩距离映射到屏幕
        var radius = transformMat.mapRadius(stroke_dim)

        // 将矩形的四周画布座标 转换为屏幕座标
        var coords = floatArrayOf(
                this.centerX - this.width / 2, this.centerY - this.height / 2, // 左上
                this.centerX + this.width / 2, this.centerY + this.height / 2  // 右下
        )
        // From here on coords are screen pixels, so the outward margin and the corner radius below
        // are also mapped to screen units before use.
        transformMat.mapPoints(coords)

        //  屏幕座标向四周增广外扩距离
        coords[0] -= radius
        // Grows the rectangle by the mapped stroke_dim on every side; with stroke_dim 3 at scale 2
        // each edge moves 6 pixels outward.
        coords[1] -= radius
        coords[2] += radius
        coords[3] += radius

        // 包括外边空间在内的圆弧半径 这样圆弧可以整体沿着中轴线移动
        radius = transformMat.mapRadius(cornerRadius + stroke_dim)

        // 保存原线宽
        val savedStrokeWidth = style.strokeWidth
        // Screen stroke width is clamped to sqrt(mapped width) + 1 within 2..10, so it grows
        // slowly with zoom. For a 3-pixel stroke at scale 2: mapped 6, sqrt 2.45 + 1 = 3.45; at
        // scale 40: mapped 120, 11.95 + 1 is cut to 10.
        val canvasStrokeWidth = transformMat.mapRadius(savedStrokeWidth)
        // 限制屏幕座标下的线宽 防线宽无穷大
        style.strokeWidth = Math.max(Math.min(sqrt(canvasStrokeWidth.toDouble())
                .toFloat() + 1, 10f), 2f)

        /*
         * 虚线周期约为20，取整使框线周长恰为整数个周期。
         */
        if (style.pathEffect != null) {
            // Dash settings are only rebuilt for paints that already have a path effect, which
            // makes the dashed and highlight paints take a period that divides the outline evenly.
            val step = 20
            // Approximate outline length in canvas units: straight edges minus the four corners
            // plus a full circle of the enlarged corner radius. For 250 x 26, corner 8, margin 3:
            // 552 - 64 + 22 * PI, about 557.1.
            var effectUnit = ((width + height) * 2 - 8 * cornerRadius + (cornerRadius + stroke_dim) * PI * 2).toFloat()
            // Divides the length by the rounded number of 20-unit periods: 557.1 / 20 is 27.86,
            // rounded to 28, giving a period of about 19.9 so the dashes close without a short
            // segment.
            effectUnit /= Math.rint((effectUnit / step).toDouble()).toFloat()
            // The period is scaled to screen units after the count is chosen, so the number of
            // dashes around the card stays the same at every zoom.
            effectUnit = transformMat.mapRadius(effectUnit) // 放大倍数
            // 断点长度 / 断点间隙
            val stops = floatArrayOf(effectUnit * 0.6f, // 步长停止点坐标
                    effectUnit * 0.39999998f // 停止点间隙
            )
            // 更新效果 动态虚线
            style.pathEffect = PathEffect.dashPathEffect(stops)
        }
        // 绘制圆角矩形
        canvas.drawRoundRect(
                coords[0], coords[1], coords[2], coords[3],
                radius, radius, style.asFrameworkPaint()
        )
        // 恢复线宽
        style.strokeWidth = savedStrokeWidth
        // Only the stroke width is restored; the dash path effect written above stays on the paint
        // and is recomputed on the next call.
        return true
    }

    /**
     * 从卡片右侧绘制指向拖放位置的括号弧
     */
    private fun drawLinkBrackets(
            canvas: Canvas,
            transformMat: Matrix // 动态缩放
    ): Boolean {
        // A throwaway arc-bracket link is built starting at the midpoint of this card's right
        // edge; its end point is chosen below from the drag state.
        val card = card ?: return false
        val link = createLinkAppearance().let { it as RallaRaLinkArcBrackets }.apply {
            // 以卡片右边缘中点为起点
            startX = this@RallaRaRoundRectCard.centerX + this@RallaRaRoundRectCard.width / 2
            startY = this@RallaRaRoundRectCard.centerY
        }
        // 判断悬线指向的卡片
        val style = card.style
        // Only a TreeCardInteraction style carries the pick offset and picked card needed here;
        // any other style draws nothing and returns false.
        if (style !is TreeCardInteraction) {
            return false
        }
        // 没有可靠的游标
        val pickOffset = style.pickOffset
        // A NaN offset means no insertion point is known. A negative offset means the point is
        // above the first child; otherwise its integer part indexes the child link above and the
        // next index the one below, so 1.5 selects links 1 and 2.
        if (pickOffset.isNaN()) {
            return false
        }
        // 触点扫描到的链接
        val pickedLink = if (pickOffset < 0f) null
        else card.outLinks.getOrNull(pickOffset.toInt())
        // 触点指向的：端点卡片
        val pickedCard = pickedLink?.targetCard
        // 触点卡片下方的；连接卡片
        val nextLink = card.outLinks.getOrNull((pickOffset + 1).toInt())
        // 触点下方链接的链接卡片
        val nextCard = nextLink?.targetCard
        // 上下相邻的卡片
        val slibingAppearance = pickedCard?.appearance
        // Either neighbour is null when its index is out of range, which is what selects the
        // end-point case below.
        val nextAppearance = nextCard?.appearance
        // 触摸的卡片 或者被拖入的
        val cardPicked = style.pickedCard
        val draggedAppearance = cardPicked?.appearance
        // 触点处于空闲，或者指向本节点，或者指向下级节点
        val isIdle = (cardPicked == null
                || pickedCard == cardPicked || nextCard == cardPicked)
        // Vertical gap used when only one neighbour exists; the board's own card gap is used for
        // RallaRaLayout2, otherwise 25.
        val map = card.board?.appearance
        val distance = (if (map is RallaRaLayout2) {
            // 两卡片间距
            map.cardGap
        } else {
            // 间距默认25
            25f
        })
        // Passed to drawWithRadius; set to NaN in the first branch when the link ends on the
        // dragged card itself.
        var arbitraryOffset = 6.25f

        /*
         * 终点指向被拖动卡片的左边缘，或相邻卡片之间的位置。
         */
        if (isIdle && draggedAppearance != null) {
            // Idle case with a dragged card: the bracket ends at the dragged card's left edge
            // midpoint.
            link.endY = draggedAppearance.centerY
            link.endX = draggedAppearance.centerX - draggedAppearance.width / 2
            arbitraryOffset = Float.NaN
        } else if (slibingAppearance != null && nextAppearance != null) {
            // Between two neighbours the end point sits halfway between the upper card's bottom
            // edge and the lower card's top edge, at the smaller of their center x values.
            link.endY = (slibingAppearance.centerY + slibingAppearance.height / 2 +
                    (nextAppearance.centerY - nextAppearance.height / 2)) / 2
            link.endX = min(slibingAppearance.centerX, nextAppearance.centerX)
        } else if (slibingAppearance != null) {
            link.endY = slibingAppearance.centerY + slibingAppearance.height / 2 + distance
            link.endX = slibingAppearance.centerX
        } else if (nextAppearance != null) {
            link.endY = nextAppearance.centerY - nextAppearance.height / 2 - distance
            link.endX = nextAppearance.centerX
        } else {
            // No neighbours: the end point lies on this card's center line, to the right of its
            // edge by the board's baseScale (0 without a board) plus half the dragged card's
            // width.
            link.endY = centerY
            val back = map?.baseScale ?: 0f
            val face = (draggedAppearance?.width ?: 0f) / 2f
            link.endX = centerX + width / 2 + back + face
        }

        // 弧门线与交点间垂直距离
        link.arcValue = if (card.outLinks.isNotEmpty()) {
            // With existing children the arc distance comes from the shared arc helpers over those
            // links; otherwise it is the midpoint of the start and end y.
            RallaRaLinkArcBrackets.normalizeArcDist(RallaRaLinkArcBrackets.minArcValue(RallaRaLinkArcBrackets.filterArcs(card.outLinks)))
        } else {
            (link.startY + link.endY) / 2
        }

        // 生成链接元素 作为调整的持有
        val radiusLink = card.createOutLink() ?: return false

        // A real out-link is created only to hold this appearance while it is drawn; it is removed
        // again right after, so the bracket is never left among the card's links.
        radiusLink.appearance = link
        // 绘制 不处理文字
        link.drawWithRadius(canvas, UniqueArrayList(), arbitraryOffset, transformMat)
        // 从列表中删除，使它不能编辑
        card.outLinks.remove(radiusLink)
        return true
    }

    /**
     * 文字块和绘制一个完整的气泡
     */
    private fun drawCardBody( canvas: Canvas,           // 画布
                              style: ComposePaint,              // 填充样式；阴影直接作用到画笔上
                              selectStyle: ComposePaint? = null, // 选择框线样式
                              itemStyle: ComposePaint? = null,   // 摘录区域样式
                              cornerRadius: Float,      // 圆角半径
                              alpha: Float = 1f,        // 透明度
                              transformMat: Matrix,     // 缩放保持矩阵
                              addShadow: Boolean = false,
                              addLabel: Boolean = true,
                              addOutline: Boolean = (itemStyle != null)
    ): Boolean {
        // The framework paint behind the Compose paint, so shadow settings applied to it below
        // persist on the shared style.
        val paint = style.asFrameworkPaint()

        // Slots 0-3 hold the outer rectangle's top-left and bottom-right, slots 4-5 the left edge
        // at the bottom of the title block (the top of the item panel), and slots 6-7 the padded
        // text origin; all are mapped to screen coordinates together.
        val framePointArray = FloatArray(8)
        val rect = framePointArray.apply {
            // 卡片外边界矩形，映射角座标
            set(0, centerX - width / 2) // 左上角
            set(1, centerY - height / 2)
            set(2, centerX + width / 2) // 右下角
            set(3, centerY + height / 2)
            // 文字块的竖向边界，左侧直接为卡片内边界
            set(4, centerX - width / 2)
            set(5, centerY - height / 2 + getTextBlockHeight())
            set(6, centerX - width / 2 + padding)
            set(7, centerY - height / 2 + padding)
        }.apply {
            // After mapping, rect and framePointArray are the same array in screen pixels.
            transformMat.mapPoints(this)
        }

        // 圆角半径映射到屏幕
        val radius = transformMat.mapRadius(cornerRadius)
        val outerBorderPath = Path()
        outerBorderPath.addRoundRect(rect[0], rect[1], rect[2], rect[3],
                radius, radius, Path.Direction.CW)
        val currentDrawing: Path = outerBorderPath

        // 阴影半径
        val shadowRadius = if (addShadow) transformMat.mapRadius(4f) else 0f
        // 阴影偏移
        val shadowOffset = if (addShadow) transformMat.mapRadius(1f) else 0f
        // The offscreen layer is enlarged by the shadow blur and offset plus at least 2 screen
        // pixels, so the blurred shadow is not clipped at the layer edge.
        val space = max(transformMat.mapRadius(2f), 2f)

        // 移动提供半径缓冲区
        canvas.saveLayerAlpha(
                rect[0] - shadowRadius + shadowOffset - space, // left
                rect[1] - shadowRadius + shadowOffset - space,
                rect[2] + shadowRadius + shadowOffset + space, // right
                rect[3] + shadowRadius + shadowOffset + space, (min(max(alpha, 0f), 1f) * 255).roundToInt()
        )

        // The layer alpha is the clamped alpha times 255, so 0.4 becomes 102 and values outside
        // 0..1 are clamped first.
        if (addShadow) {
            when (SHADOW_MODE) {
                RenderMode.NATIVE -> paint.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, SHADOW_COLOR)
                else -> {}
            }
        }

        // 绘制卡片主体
        canvas.drawPath(currentDrawing, paint)

        // 绘制文字
        textLayout?.also {
            // The label is drawn in canvas units by concatenating the map transform and moving to
            // the padded top-left corner, so text scales with the map instead of being laid out
            // again.
            if (addLabel) {
                canvas.save()
                canvas.concat(transformMat)
                canvas.translate(centerX - width / 2 + padding, centerY - height / 2 + padding)
                it.draw(canvas)
                canvas.restore()
            }
        }

        // 绘制摘录
        if (addOutline && itemStyle != null && items.isNotEmpty()) {
            // 取填充线宽与选择框半线宽中较大者作为内缩
            val inset = max(paint.strokeWidth, (selectStyle?.strokeWidth ?: 0f) / 2)
            // The item panel is inset by the larger of the fill stroke width and half the
            // selection stroke width (3 for cardStyle with no selection), mapped to screen units.
            val itemRadius = transformMat.mapRadius(inset)
            val clipPath = Path()
            // 摘录区域的形状
            clipPath.addRoundRect(rect[4] + itemRadius, rect[5],
                    rect[2] - itemRadius, rect[3] - itemRadius,
                    floatArrayOf(0f, 0f, 0f, 0f, radius - itemRadius, radius - itemRadius,
                            radius - itemRadius, radius - itemRadius),
                    Path.Direction.CW
            )
            // The panel's top corners are square and its bottom corners use the card radius minus
            // the inset, so it sits flush under the title block inside the rounded border.
            canvas.drawPath(clipPath, itemStyle.asFrameworkPaint())
            canvas.save()
            canvas.concat(transformMat)
            canvas.translate(
                    centerX - width / 2 + inset + verticalGap,
                    centerY - height / 2 + getTextBlockHeight() + verticalGap
            )
            // 绘制里面的元素
            itemsLock.lock()
            try {
                // Items are drawn top to bottom; the canvas moves down by an item's height plus
                // itemGap only when that item reports it drew, so a skipped item leaves no gap.
                items.forEach { itemDrawable ->
                    itemDrawable?.let {
                        if (it.draw(canvas)) {
                            canvas.translate(0f, it.height + itemGap)
                        }
                    }
                }
            } finally {
                itemsLock.unlock()
            }
            canvas.restore()
        }

        // 状态还原
        canvas.restore()

        // The selection outline is drawn after the layer is restored, so it is not faded by alpha;
        // its stroke width is scaled for the screen only for this draw and then restored.
        selectStyle?.let {
            var canvasStrokeWidth = it.strokeWidth
            // 线宽按缩放换算到屏幕
            it.strokeWidth = mapRadius(canvasStrokeWidth, transformMat)
            // 绘制选择框线
            canvas.drawPath(currentDrawing, it.asFrameworkPaint())
            it.strokeWidth = canvasStrokeWidth
        }

        return true
    }

    /**
     * Title block height is padding above and below plus the layout height: 16 with no title, 16 +
     * 40 = 56 for a two-line title 40 pixels tall.
     */
    private fun getTextBlockHeight() = run {
        // 确定文字占用的高度（由顶部线到分界线）
        padding * 2 + (textLayout?.height ?: 0)
    }

    /**
     * Exposes the current fill color, which setStyleColor changes when the mark changes.
     */
    val styleId: Color get() = cardStyle.color

    /**
     * 摘录项目占用的总高度
     */
    private fun getItemsHeight(): Float {
        // 有效项目的高度之和
        var sum = 0f
        // 有效项目的数目
        var count = 0
        // Items that are null or whose height is NaN add neither height nor a gap.
        items.forEach { drawable ->
            if (drawable != null && !drawable.height
                            .isNaN()
            ) {
                sum += drawable.height
                ++count
            }
        }
        // For heights 20 and 30: 50 + 4 * 2 + 1 * 4 = 62. With no valid items the result is 0, so
        // no top and bottom gap is reserved.
        return if (count > 0) {
            // 添加垂直间隙
            sum + verticalGap * 2 + (count - 1) * itemGap
        } else {
            sum
        }
    }

    /**
     * 是否为紧凑模式，从资源读取后缓存
     */
    private var compactCache: Boolean? = null
    /**
     * The resource flag is cached after the first successful read; while no context or resources
     * are available the result is false and nothing is cached, so the read is retried next time.
     */
    private fun isCompactMode() = compactCache ?: run {
        // 初始化
        getContext()?.resources?.run {
            compactCache = getBoolean(R.bool.config_handset)
            compactCache
        } ?: false
    }

    /**
     * 重新计算高度并安排重画
     */
    fun invalidateCard() {
        // Height first, so the layout check and redraw that follow see the new size.
        updateMinHeight()
        card?.board?.appearance?.isLayoutReady()
        card?.board?.owner?.clearDrawer()
    }

    /**
     * Called after items are rebuilt; each text or image drawable is registered as a listener on
     * its own excerpted item.
     */
    private fun attachListeners() {
        // 挂上回调
        for (item in items) {
            // 摘录内容改变
            if (item is TextCard) {
                item.excerptedItem.addListener(item)
            } else if (item is ImageCard) {
                item.excerptedItem.addListener(item)
            }
        }
    }


    /**
     * Besides the fill color, every outgoing link drawn with RallaRaLinkArcBrackets gets the same
     * color; links with other appearances are left as they are.
     */
    fun setStyleColor(colorId: Color) {
        cardStyle.color = colorId
        card?.outLinks?.forEach {
            if (it.appearance is RallaRaLinkArcBrackets) {
                (it.appearance as RallaRaLinkArcBrackets).setPaintColor(colorId)
            }
        }
    }

    /**
     * 清除回调，以免内存泄漏
     */
    private fun registerListeners() {
        // Each text or image drawable is removed as a listener from its excerpted item;
        // updateItems calls this before clearing the list so old drawables stop receiving updates.
        for (item in items) {
            if (item is TextCard) {
                item.excerptedItem.removeListener(item)
            } else if (item is ImageCard) {
                item.excerptedItem.removeListener(item)
            }
        }
    }

    private fun updateItems(itemsList: UniqueArrayList<ExcerptedItem>) {
        var locked = false
        try {
            // Waits at most 100 ms for the lock; if it cannot be taken, the items, height and
            // listeners stay as they were.
            locked = itemsLock.tryLock(100, TimeUnit.MILLISECONDS)
            if (locked) {
                registerListeners()
                items.clear()
                itemsList.forEach { item ->
                    when (item) {
                        is StringItem -> {
                            // Item width is the card width minus the border and vertical gap on
                            // both sides: 250 - (3 + 4) * 2 = 236.
                            items.add(TextCard(
                                    width = width - (cardStyle.strokeWidth + verticalGap) * 2,
                                    paint = excerptPaint, parent = this, excerptedItem = item
                            ))
                        }

                        is ExcerptedImage -> {
                            items.add(ImageCard(
                                    width = width - (cardStyle.strokeWidth + verticalGap) * 2,
                                    paint = bitmapPaint, parent = this, excerptedItem = item
                            ))
                        }

                        else -> TODO("摘录内容遇到不支持的类")
                    }
                }
                // Height is recomputed while the lock is still held, from the new list.
                updateMinHeight()
                attachListeners()
            }
        } catch (e: Exception) {
            // Exceptions thrown while rebuilding are logged and not rethrown; the lock is still
            // released in finally.
            Log.i("touch_mind", "RallaRaRoundRectCard.onExcerptedItemsChanged() Exception: $e")
            Log.i("touch_mind", e.stackTraceToString())
        } finally {
            // 释放权
            if (locked) {
                itemsLock.unlock()
            }
        }
    }

    /**
     * 调整最小卡片的高度，以适应新建或删除摘录
     */
    private fun updateMinHeight() {
        // The height setter raises this to at least 26. With no title and no items the sum is
        // 16+0+cardStyle.strokeWidth.
        height = getTextBlockHeight() + getItemsHeight() +
                cardStyle.strokeWidth
    }

    /**
     * 绘制卡片主体
     */
    override fun drawSelf(nativeCanvas: Canvas, mapTransform: Matrix): Boolean {
        val card = card ?: return false
        // 选中时不在此绘制
        if (selected) {
            return false
        }
        val style = card.style
        // A tapped card draws its body at 40% opacity here, while drawWithTransform draws the
        // hover highlight over it.
        val alpha = if (style?.tapped == true) 0.4f else 1f
        return drawCardBody(nativeCanvas, cardStyle, null, outlineStyle, 8f, alpha, mapTransform, addShadow = true)
    }

    override fun drawWithTransform(nativeCanvas: Canvas, mapTransform: Matrix, pickupTransform: Matrix): Boolean {
        val card = card ?: return false
        // 锁定时不绘制
        if (locked) {
            // A locked card skips the interaction overlays but still reports success.
            return true
        }
        val style = card.style
        // The hover fill uses the pickup transform, so it follows the picked-up position, and
        // draws no label or item panel; a pressed card instead gets the dashed outline in compact
        // mode and the bracket link.
        if (style?.tapped == true) {
            // 悬停点亮效果
            drawCardBody(nativeCanvas, hoverStyle, selectionStyle, null, 8f, 1f, pickupTransform,
                    addLabel = false, addOutline = false)
        } else if (style?.pressed == true) {
            // 紧凑模式下绘制虚线框
            if (isCompactMode()) {
                // The outline sits 3 canvas units outside the card with corner radius 8 + 3,
                // matching the highlight outline.
                drawRoundRectOutline(nativeCanvas, dashedStyle, 8f, stroke_dim = 3f,
                        transformMat = mapTransform)
            }
            drawLinkBrackets(nativeCanvas, mapTransform)
        }
        return true
    }

    /**
     * 绘制高亮框
     */
    override fun drawHighlight(nativeCanvas: Canvas, mapTransform: Matrix): Boolean {
        val card = card ?: return false
        val style = card.style
        // The dashed highlight outline is drawn only while the style reports engaged; a card
        // without a style draws nothing and still returns true.
        if (style?.engaged == true) {
            drawRoundRectOutline(nativeCanvas, highlightStyle, 8f, stroke_dim = 3f,
                    transformMat = mapTransform)
        }
        return true
    }

    override fun writeToXml(serializer: XmlSerializer, extAttr: Map<String, String>) {
        // The type attribute is written first, then the caller's extra attributes, then the
        // superclass's output with an empty attribute map so the extras are not written twice.
        serializer.run {
            // 指定类型
            attribute(null, "type", "RallaRaRoundRectCard")
            // 附加属性
            extAttr.forEach { e -> attribute(null, e.key, e.value) }
            super.writeToXml(serializer, emptyMap())
        }

    }
}

/** How the card's shadow is made: by the platform paint's shadow layer. */
enum class RenderMode { NATIVE }
