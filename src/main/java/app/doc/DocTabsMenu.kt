package app.doc

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.diagnostics.DimensionUtils
import app.diagnostics.IdGenerator
import app.scheduling.CountedTask
import app.scheduling.TaskState
import app.ui.ScalableBox
import app.ui.ScalableIconButton
import kotlinx.coroutines.Dispatchers
import menu.MenuItemDivider
import net.britefen.reader.R
import theme.menuBackgroundColor
import theme.mutedContentColor

/**
 * Menu for the documents of a DocTabs host. Every action here does nothing when host is null, and
 * the menu then renders nothing because isVisible needs a host window.
 */
class DocTabsMenu(private var host: DocTabs?) {
  /**
   * Fresh per instance and used as the layout id of the menu surface, so two menus never share an
   * id.
   */
  private var tabId: String = IdGenerator.randomId()

  private val menuVisible = mutableStateOf(false)
  /**
   * When this task fires it hides the menu. showMenu stops it, and updateTimerState starts it
   * after a document is clicked.
   */
  private val delayCloseTimer = CountedTask(Dispatchers.Default, 0L, 0L, 100L, { setMenuVisible(false) })
  private val sideMargin = mutableStateOf(0.dp)
  private val selectedTab = mutableStateOf(0)

  /**
   * renderMainMenu reads this value, so any write makes the menu compose again even when the value
   * has no other use.
   */
  fun setSelectedTab(value: Int) {
    selectedTab.value = value
  }

  /**
   * Read by renderMainMenu as the column's minimum height, so a change resizes the list without
   * rebuilding this object.
   */
  fun setSideMargin(value: Float) {
    sideMargin.value = value.dp
  }

  fun setMenuVisible(value: Boolean) {
    menuVisible.value = value
  }

  /**
   * Stop first. Otherwise a close that is still pending from an earlier click would hide the menu
   * that was just shown.
   */
  fun showMenu() {
    delayCloseTimer.stop()
    setMenuVisible(true)
  }

  /**
   * One document row. A click anywhere on the row goes to removeDoc, and the trailing icon goes to
   * insertDoc.
   */
  @Composable
  fun renderDocListItem(index: Int, docInfo: DocInfo) {
    val hostTabs = host
    // Only the host's current document gets the full content colour. All other rows, and every row
    // when host is null, use the muted colour.
    val textColor = if (hostTabs != null && index == hostTabs.selectedIndex) {
      MaterialTheme.colors.primary
    } else {
      MaterialTheme.colors.mutedContentColor
    }
    // A null title falls back to a string resource, so the Text call never gets null.
    val title = docInfo.title ?: stringResource(R.string.doc_tab_name_error)

    Box(
      Modifier.fillMaxWidth().wrapContentHeight()
        .clickable { removeDoc(index, docInfo) }
        .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
      Row(
        Modifier.height(IntrinsicSize.Max).wrapContentWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The title takes weight 1 in the row and is limited to one line, so the icon stays at the
        // end of the row whatever the title length.
        Text(
          title, Modifier.weight(1f), textColor, fontSize = 14.sp, textAlign = TextAlign.Start,
          overflow = TextOverflow.Ellipsis, maxLines = 1
        )
        ScalableIconButton(
          ImageVector.vectorResource(R.drawable.doc_tabs_menu_close_doc),
          onClick = { insertDoc(index, docInfo) },
          tint = textColor
        )
      }
    }
  }

  @Composable
  fun renderMainMenu() {
    // Read so that changing the counter recomposes the menu.
    getSelectedTab()

    // This needs both this menu's own flag and the host window's content. A null host or a null
    // window gives false.
    val isVisible = isMenuVisible() && host?.host?.isContentReady() == true

    // The same fraction sets the cut-off below which the menu is dropped. With a fade-out it is
    // removed before alpha reaches 0.
    val threshold = LocalContext.current.resources.getFraction(R.fraction.menu_visible_alpha, 1, 1)
    val duration = integerResource(R.integer.menu_fade_duration)
    // The menu fades between 0 and 1 instead of switching.
    val alpha by animateFloatAsState(
      if (isVisible) 1f else 0f, tween(duration), visibilityThreshold = threshold
    )
    // Nothing is laid out while the fade is below the threshold.
    if (alpha < threshold) return

    val cornerSize = 10.dp
    val shape = RoundedCornerShape(cornerSize)
    Box(
      Modifier.layoutId(tabId)
        .graphicsLayer {
          this.alpha = alpha
          shadowElevation = 4.dp.toPx()
          this.shape = shape
          clip = false
        }
        .clip(shape)
        // Consumes clicks on the menu surface without any indication.
        .clickable(remember { MutableInteractionSource() }, null) {}
        .background(MaterialTheme.colors.menuBackgroundColor)
    ) {
      // Width comes from the widest child, so the divider and the rows match the widest title
      // instead of filling the screen.
      Column(
        Modifier.width(IntrinsicSize.Max).defaultMinSize(minHeight = getSideMargin().dp)
          .wrapContentHeight().padding(start = 0.dp, top = cornerSize, end = 0.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(cornerSize),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // The button to open the picker sits above the divider and the document list.
        Box(Modifier.padding(horizontal = 16.dp, vertical = 0.dp)) {
          renderOpenDocButton()
        }
        Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(0.dp), Alignment.Start) {
          MenuItemDivider()
          // With no host the list is empty, and only the button and the top divider are drawn.
          val docs: List<DocInfo> = host?.getDocInfos() ?: emptyList()
          // The list scrolls inside the menu and is at least 200 wide.
          Column(
            Modifier.width(IntrinsicSize.Max).widthIn(min = 200.dp).verticalScroll(rememberScrollState()),
            Arrangement.spacedBy(0.dp),
            Alignment.CenterHorizontally
          ) {
            for ((index, item) in docs.withIndex()) {
              // A divider goes only before rows after the first, so n documents give n - 1
              // dividers.
              if (index > 0) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 0.dp)) { MenuItemDivider() }
              }
              renderDocListItem(index, item)
            }
          }
        }
      }
    }
  }

  /**
   * Toggle for the host window's document picker. Its colour and label show whether the picker is
   * showing right now.
   */
  @Composable
  fun renderOpenDocButton() {
    // This holds the measured height that sets the padding. It starts at 10 and is kept across
    // recompositions, so the padding does not reset on each pass.
    var buttonHeight by remember { mutableStateOf(10f) }

    val picker = getHostMenuInstance()?.readingState?.getOverlay()
    // A missing window or picker counts as not showing.
    val opened = picker != null && picker.visible
    val color = if (opened) MaterialTheme.colors.primary else MaterialTheme.colors.mutedContentColor
    val label = stringResource(
      if (opened) R.string.doc_tab_menu_close_bookshelf else R.string.doc_tab_menu_open_doc
    )

    // The click flips the state that was captured at composition. With no window or picker the
    // click changes nothing.
    ScalableBox(onClick = { getHostMenuInstance()?.readingState?.getOverlay()?.visible = !opened }) {
      Box(
        Modifier.wrapContentWidth().clip(CircleShape).border(1.dp, color, CircleShape)
          .onSizeChanged { size ->
            val context = getContext()
            if (context != null) {
              buttonHeight = DimensionUtils.pxToDp(size.height, context)
            }
          }
          // The horizontal padding is half the measured height, which rounds the ends, and the
          // vertical padding is 5.
          .padding(horizontal = Dp(buttonHeight / 2), vertical = 5.dp)
      ) {
        Text(label, Modifier.align(Alignment.Center), color, maxLines = 1)
      }
    }
  }

  /**
   * show = true hides the menu at once and cancels any pending close. The default false schedules
   * a delayed close instead.
   */
  fun updateTimerState(show: Boolean = false) {
    if (show) {
      if (delayCloseTimer.getState() != TaskState.STOPPED) {
        delayCloseTimer.stop()
      }
      setMenuVisible(false)
    } else if (delayCloseTimer.getState() == TaskState.RUNNING) {
      return
    } else {
      delayCloseTimer.start()
    }
  }

  /**
   * Null when there is no host or the host has no window. The size callback in renderOpenDocButton
   * then skips its update.
   */
  fun getContext(): Context? = host?.host?.getContext()

  fun getHostMenuInstance(): DocWindow? = host?.host

  fun getSelectedTab(): Int = selectedTab.value

  fun getSideMargin(): Float = sideMargin.value.value

  fun getTabId(): String = tabId

  fun isMenuVisible(): Boolean = menuVisible.value

  /**
   * Only the read in renderMainMenu makes this useful: each call makes the menu compose again.
   */
  fun incrementSelectedTab() {
    setSelectedTab(getSelectedTab() + 1)
  }

  /**
   * Called from a row's trailing icon, which closes that document's tab. The menu close is
   * scheduled only when a host exists.
   */
  fun insertDoc(index: Int, docInfo: DocInfo) {
    val windowDocTabs = host ?: return
    windowDocTabs.closeDocTab(index, docInfo)
    updateTimerState()
  }

  /**
   * Called from a click on the row. The close is scheduled only when the host's openDocTab returns
   * true, so a refused click leaves the menu open.
   */
  fun removeDoc(index: Int, docInfo: DocInfo) {
    val hostTabs = host
    if (hostTabs != null && hostTabs.openDocTab(index, docInfo)) {
      updateTimerState()
    }
  }
}
