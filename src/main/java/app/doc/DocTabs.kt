/*
 * Keeps the selected tab index and a change counter as Compose state, and draws a horizontally
 * scrolling tab bar from the visible documents of the host's reading manager. A tap on a tab goes
 * through onTabClick to openDocTab, which resets the host and hands the document switch to a
 * background task. closeDocTab saves the open note, closes or reselects, then calls advanceScroll.
 * TabsBarLayout reads the counter first, so each increment recomposes the bar. The host must be
 * non-null when this is constructed, because the overlay is built with host!! and a null host
 * throws there.
 */
package app.doc

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.britefen.reader.reading.ReadingManager
import app.diagnostics.IdGenerator
import app.diagnostics.DimensionUtils
import app.scheduling.ParallelUtils
import valdevio.ValdeVioInfo
import valdevio.ValdeVioInfoFileManager
import app.ui.ClickableIcon
import app.ui.HorizontalDivider
import theme.iconTint
import theme.tabDivider
import theme.tabSelected
import theme.tabUnselected
import theme.tabsBarBackground

/**
 * 文档标签管理组件
 * 提供多文档标签页管理功能，支持标签的切换和关闭
 * 
 * @param host 宿主 DocWindow 实例
 */
class DocTabs(var host: DocWindow?) {

    /**
     * 选中标签索引状态
     * 记录当前激活标签的索引
     */
    private val selectedIndexState = mutableStateOf(0)

    /**
     * 标签滚动状态
     * 控制标签条的横向滚动位置
     */
    val tabScrollState = ScrollState(0)

    /**
     * 标签条布局标识
     * 用作标签条布局 id 的随机字符串
     */
    var tabBackground = IdGenerator.randomId()

    /**
     * 选中标签索引
     * 委托属性，代理到 selectedIndexState 状态容器
     */
    var selectedIndex: Int by selectedIndexState

    /**
     * 标签变化计数状态
     * 每次变化时递增，用于触发标签条重组
     */
    private val scrollOffsetState = mutableStateOf(0)

    /**
     * 标签行菜单状态
     * 管理标签菜单的显示
     */
    val tabsRowState = DocTabsMenu(this)

    /** The window in which a document is picked for a new tab. */
    private val overlay = OpeningWindow(host!!)

    /**
     * Returns the single OpeningWindow created with this instance; every call gets the same
     * object.
     */
    fun getOverlay(): OpeningWindow = overlay

    /**
     * 获取上下文
     * 从宿主实例获取 Android Context
     * @return Android 上下文对象
     */
    fun getContext(): Context? {
        return host?.getContext()
    }

    /**
     * 获取变化计数
     * 读取计数状态的当前值
     * @return 当前计数
     */
    fun getScrollOffset(): Int {
        return scrollOffsetState.value
    }

    /**
     * 获取标签条尺寸
     * 根据多个尺寸资源之和计算
     * @return 尺寸（dp单位），无上下文时为 0
     */
    fun getTabsBarHeight(): Float {
        // Without a context there are no resources to read, so the height is reported as 0 until a
        // host with a context is present.
        val context = getContext() ?: return 0f
        val resources = context.resources

        // The five dimensions are added in pixels and converted once, so the result is one dp
        // value for the whole bar rather than a sum of rounded parts.
        return DimensionUtils.pxToDp(
            resources.getDimension(2131165677) +
                    resources.getDimension(2131165670) +
                    resources.getDimension(2131165674) +
                    resources.getDimension(2131165671) +
                    resources.getDimension(2131165673),
            context
        )
    }

    /**
     * 获取标签管理器
     * 通过宿主实例获取阅读管理器中的笔记存储
     * @return ValdeVioInfoFileManager 实例或 null
     */
    fun getTabManager(): ValdeVioInfoFileManager? {
        return host?.readingManager?.openNote
    }

    /**
     * 获取文档列表
     * 通过宿主实例获取阅读管理器中的文档集合
     * @return ValdeVioInfo 实例或 null
     */
    fun getDocList(): ValdeVioInfo? {
        return host?.readingManager?.openDoc
    }

    /**
     * 获取文档信息列表
     * @return 可见文档信息列表，如果为空则返回空列表
     */
    fun getDocInfos(): List<DocInfo> {
        return getDocList()?.getVisibleDocs() ?: emptyList()
    }

    /**
     * 标签点击回调
     * 处理标签被点击的事件
     * @param index 标签索引
     * @param docInfo 文档信息
     */
    fun onTabClick(index: Int, docInfo: DocInfo) {
        // The timer update runs even when openDocTab returns false, so tapping the already
        // selected tab still reaches tabsRowState.
        openDocTab(index, docInfo)
        tabsRowState.updateTimerState()
    }

    /**
     * 设置变化计数
     * 更新计数状态
     * @param value 新的计数
     */
    fun setScrollOffset(value: Int) {
        scrollOffsetState.value = value
    }

    /**
     * 按文档设置选中标签
     * 选中该文档在列表中的位置，文档为 null 时设为 -1
     * @param docInfo 要设置的文档信息
     */
    fun setSelectedDoc(docInfo: DocInfo?) {
        // indexOf also gives -1 for a document that is not in the visible list, so a missing
        // document and null both leave no tab highlighted; for visible docs [A, B, C] and B the
        // index becomes 1.
        selectedIndex = if (docInfo != null) getDocInfos().indexOf(docInfo) else -1
    }

    /**
     * 打开文档标签
     * 切换到指定文档标签，如果已是当前标签则不执行
     * 异步切换宿主中的文档
     * @param index 标签索引
     * @param docInfo 文档信息
     * @return 是否成功打开标签（如果与当前选中标签不同则返回 true）
     */
    fun openDocTab(index: Int, docInfo: DocInfo): Boolean {
        // Comparing by index only means a tap on the selected position does nothing, with no reset
        // and no switch.
        if (selectedIndex == index) {
            return false
        }

        val savedHost = host ?: return false
        val docName = docInfo.getName()

        // The reset runs on the calling thread before the switch is launched, so it always
        // precedes switchDoc.
        savedHost.resetHostApp()

        // A document with an empty name is never switched to, but its index still becomes selected
        // below.
        if (docName.isNotEmpty()) {
            // switchDoc runs in a launched task and may finish after this method returns.
            ParallelUtils.launchDefault {
                savedHost.switchDoc(docInfo)
            }
        }

        // The index is set without waiting for the switch, so the highlight moves before the
        // document has loaded.
        selectedIndex = index
        return true
    }

    /**
     * 关闭文档标签
     * 如果关闭的是当前标签，会切换到前一个可用标签
     * @param index 要关闭的标签索引
     * @param docInfo 要关闭的文档信息
     */
    fun closeDocTab(index: Int, docInfo: DocInfo) {
        val manager = getTabManager()

        // The closed document is marked editable before any save or close runs.
        docInfo.editable = true

        if (manager != null) {
            // The save is launched and not awaited, and it only happens when the reading manager
            // has an open note.
            ParallelUtils.launchIO {
                manager.saveCurrent()
            }
        }

        val savedHost = host

        // Only closing the selected tab changes the shown document; closing another tab only
        // recomputes the selection.
        if (selectedIndex == index) {
            // The list is read before closeDoc, so the indexes below refer to the list as it stood
            // before the close.
            val docs = getDocInfos()
            var targetDoc: DocInfo? = null
            if (docs.isNotEmpty()) {
                // The target is the left neighbour. Closing index 2 targets docs[1], and closing
                // index 0 is coerced to docs[0]. getOrNull yields null when the index is out of
                // range, for example index 5 in a three-item list.
                targetDoc = docs.getOrNull((index - 1).coerceAtLeast(0))
            }

            savedHost?.resetHostApp()

            // The closed doc is closed at once on the calling thread; the target, if any, is
            // opened after it in the background.
            savedHost?.closeDoc()

            // A null target or one with an empty name leaves the host with no document switched in
            // after the close.
            if (targetDoc?.getName()?.isNotEmpty() == true) {
                ParallelUtils.launchDefault {
                    savedHost?.switchDoc(targetDoc)
                }
            }
        } else {
            // The index is derived again from the host's current document rather than kept. If the
            // list has shrunk, a current doc that was at 3 is found at 2 after tab 1 closes.
            setSelectedDoc(savedHost?.getCurrentDocInfo())
        }

        advanceScroll()
        tabsRowState.incrementSelectedTab()
    }

    /**
     * 推进计数
     * 增加变化计数，用于触发重新渲染
     */
    fun advanceScroll() {
        // The counter only rises; any composable that reads it, such as TabsBarLayout, recomposes
        // after each call.
        setScrollOffset(getScrollOffset() + 1)
        tabsRowState.incrementSelectedTab()
    }

    /**
     * Jetpack Compose UI 渲染
     * 标签条布局渲染函数
     */
    @Composable
    fun TabsBarLayout() {
        // 读取计数，使其变化时触发重组
        getScrollOffset()
        Box(
            modifier = Modifier
                .layoutId(tabBackground)
                .background(MaterialTheme.colors.tabsBarBackground)
                .fillMaxSize()
        ) {
            HorizontalDivider(Alignment.BottomCenter)

            // This minimum height also acts as a lower bound for the measured tab height used by
            // the dividers.
            val barMinHeight = dimensionResource(id = 2131165672)
            val endPadding = dimensionResource(id = 2131165677)

            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .heightIn(min = barMinHeight)
                    .fillMaxSize()
                    .padding(start = 0.dp, top = 0.dp, end = endPadding, bottom = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val docs = getDocInfos()

                // The width starts at 0, so the first frame uses minTabWidth until onSizeChanged
                // on the scrolling row reports its pixel width.
                var rowWidth by remember { mutableStateOf(0f) }
                val minTabWidth = dimensionResource(id = 2131165673)
                val availableWidth = maxOf(DimensionUtils.pxToDp(rowWidth, LocalContext.current), minTabWidth.value)
                // 可用宽度平分给各标签，但不小于最小标签宽度
                val tabWidth = if (docs.isNotEmpty()) maxOf(availableWidth / docs.size, minTabWidth.value) else availableWidth

                // Every Tab reports its title box height here, and the last report wins. Writing
                // this state triggers one more recomposition with the measured value.
                var measuredTabHeight by remember { mutableStateOf(0f) }
                val tabHeight = maxOf(DimensionUtils.pxToDp(measuredTabHeight, LocalContext.current), barMinHeight.value)

                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .onSizeChanged { rowWidth = it.width.toFloat() }
                        .horizontalScroll(tabScrollState),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    for ((index, doc) in docs.withIndex()) {
                        // tabWidth is passed as the tab's fixed width, so all tabs are equal in
                        // width.
                        Tab(index, doc, tabWidth.dp, tabHeight.dp,
                            onHeight = { heightPx -> measuredTabHeight = heightPx }
                        )
                    }
                }

                // Separates the scrolling tabs from the menu button, using the same width resource
                // and colour as the dividers inside the tabs.
                Box(
                    modifier = Modifier
                        .width(dimensionResource(id = 2131165671))
                        .height(tabHeight.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colors.tabDivider)
                )
                Spacer(modifier = Modifier.size(dimensionResource(id = 2131165674)))

                // Visibility is read during composition, so the tint and the click branch below
                // both use the value from the last recomposition.
                val menuShowing = tabsRowState.isMenuVisible()
                val menuTint = if (menuShowing) {
                    MaterialTheme.colors.primary
                } else {
                    MaterialTheme.colors.iconTint
                }
                ClickableIcon(
                    icon = ImageVector.vectorResource(id = 2131230946),
                    size = dimensionResource(id = 2131165670),
                    tint = menuTint,
                    onClick = {
                        if (menuShowing) {
                            // While the menu is showing, the button calls updateTimerState(true)
                            // instead of showMenu().
                            tabsRowState.updateTimerState(true)
                        } else {
                            tabsRowState.showMenu()
                        }
                    }
                )
            }
        }
    }

    /**
     * 单个标签渲染
     * 渲染单个文档标签
     * @param index 标签索引
     * @param docInfo 文档信息
     * @param minWidth 标签宽度
     * @param maxHeight 分隔线高度
     * @param onHeight 标题区域高度测量回调（px）
     */
    @Composable
    fun Tab(
        index: Int,
        docInfo: DocInfo,
        minWidth: Dp,
        maxHeight: Dp,
        onHeight: (Float) -> Unit = {}
    ) {
        // The pointerInput keys restart the tap detector when this slot gets a new index or
        // document; without them the handler would keep the first values it captured.
        Box(
            modifier = Modifier
                .width(minWidth)
                .fillMaxHeight()
                .pointerInput(index, docInfo) {
                    detectTapGestures(onTap = { onTabClick(index, docInfo) })
                }
        ) {
            // The horizontal padding keeps the title off the tab edges, and the height reported
            // here is in pixels before conversion.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = dimensionResource(id = 2131165677), vertical = 0.dp)
                    .onSizeChanged { onHeight(it.height.toFloat()) }
            ) {
                val textColor = if (index == selectedIndex) {
                    MaterialTheme.colors.tabSelected
                } else {
                    MaterialTheme.colors.tabUnselected
                }
                // A null label falls back to a string resource, and long titles are cut to one
                // ellipsized line.
                Text(
                    text = docInfo.getLabel() ?: stringResource(id = 2131820687),
                    modifier = Modifier.align(Alignment.Center),
                    color = textColor,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // 非首个标签左侧的分隔线
            if (index > 0) {
                // Drawn at the tab's start edge, so each divider sits between a tab and its left
                // neighbour and the first tab has none.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .width(dimensionResource(id = 2131165671))
                        .height(maxHeight)
                        .clip(CircleShape)
                        .background(MaterialTheme.colors.tabDivider)
                )
            }

            // 绘制选中指示器
            if (index == selectedIndex) {
                // The indicator is aligned to the end and shortened by the divider width so it
                // does not cover the divider. With an 80dp tab and a 1dp divider it is 79dp wide,
                // while tab 0 has no divider and gets the full 80dp.
                val indicatorWidth = if (index == 0) minWidth else minWidth - dimensionResource(id = 2131165671)
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .width(indicatorWidth)
                        .height(2.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colors.tabSelected)
                )
            }
        }
    }
}
