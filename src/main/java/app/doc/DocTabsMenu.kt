package app.doc

import android.content.Context
import androidx.compose.foundation.t0_2
import androidx.compose.ui.platform.j0_2
import components.MenuDivider
import components.ScalableBox
import components.ScalableIconButton
import app.diagnostics.DimensionUtils
import app.diagnostics.IdGenerator
import h0.b0_2
import h0.i0_2
import h0.k0_2
import h1.m0_2
import h1.n0_2
import r0.c2_2
import r0.h2_2
import r0.n1_2
import r0.u0_2
import r0.v1_2
import app.scheduling.CountedTask
import app.scheduling.TaskState
import theme.menuBackgroundColor
import theme.mutedContentColor

/**
 * Menu for the documents of a DocTabs host. Every action here does nothing when host is null, and
 * the menu then renders nothing because isVisible needs a host window.
 */
class DocTabsMenu constructor(private var host: DocTabs?) {
  /**
   * Fresh per instance and used as the layout id of the menu surface, so two menus never share an
   * id.
   */
  private var tabId: String = IdGenerator.randomId()

  companion object {
    private fun readAnimatedFloat(state: c2_2<Float>): Float {
      return state.getValue()
    }

    private fun readFloatState(state: u0_2<Float>): Float {
      return state.getValue()
    }

    private fun writeFloatState(state: u0_2<Float>, value: Float) {
      state.setValue(value)
    }
  }

  private val menuVisible: u0_2<Boolean> = v1_2.e(false, null, 2, null)
  /**
   * When this task fires it hides the menu. showMenu stops it, and updateTimerState starts it
   * after a document is clicked.
   */
  private val delayCloseTimer: CountedTask =
    CountedTask(
      sc.z0_2.a(),
      0L,
      0L,
      100L,
      {
      setMenuVisible(false)
      },
    )
  private val sideMargin: u0_2<p2.g_2> = v1_2.e(p2.g_2.h(p2.g_2.u(0F)), null, 2, null)
  private val selectedTab: u0_2<Int> = v1_2.e(0, null, 2, null)

  /**
   * renderMainMenu reads this value, so any write makes the menu compose again even when the value
   * has no other use.
   */
  fun setSelectedTab(value: Int) {
    selectedTab.setValue(value)
  }

  /**
   * Read by renderMainMenu as the column's padding, so a change moves the list without rebuilding
   * this object.
   */
  fun setSideMargin(value: Float) {
    sideMargin.setValue(p2.g_2.h(value))
  }

  fun setMenuVisible(value: Boolean) {
    menuVisible.setValue(value)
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
  fun renderDocListItem(
    index: Int,
    docInfo: DocInfo,
    composer: r0.j_2,
    changed: Int,
  ) {
    val stack: r0.j_2 = composer.q(-1986649429)

    if (r0.l_2.O()) {
      r0.l_2.Z(-1986649429, changed, -1, "org.example.reader.doc.DocTabsMenu.DocListItem (DocTabsMenu.kt:218)")
    }

    val hostTabs = host
    val textColor: Long
    // Only the host's current document gets the full content colour. All other rows, and every row
    // when host is null, use the muted colour.
    if (hostTabs != null && index == hostTabs.getCurrentIndex()) {
      stack.e(-1422982968)
      textColor = p0.i_2.a.a(stack, 8).j()
      stack.M()
    } else {
      stack.e(-1422982922)
      textColor = mutedContentColor(p0.i_2.a.a(stack, 8))
      stack.M()
    }

    var title = docInfo.getTitle()
    stack.e(-1422982896)
    // A null title falls back to a string resource, so the Text call never gets null.
    if (title == null) {
      title = a2.f_2.a(2131820687, stack, 0)
    }
    stack.M()

    val modifier = c1.g_2.O

    val base1 = k0_2.y(k0_2.n(modifier, 0F, 1, null), null, false, 3, null)

    val clickModifier = androidx.compose.foundation.l_2.e(base1, false, null, null, {
      removeDoc(index, docInfo)
    }, 7, null)

    val base2 = b0_2.h(clickModifier, p2.g_2.u(16F), p2.g_2.u(10F))

    stack.e(733328855)
    val alignment = c1.b_2.a
    val boxMeasurePolicy = h0.e_2.h(alignment.m(), false, stack, 0)
    stack.e(-1323940314)
    val density: p2.d_2 = stack.N(j0_2.d())
    val layoutDirection: p2.q_2 = stack.N(j0_2.i())
    val view: androidx.compose.ui.platform.v1_2 = stack.N(j0_2.m())

    val nodeCompanion = x1.f_2.a0

    val boxFactory = nodeCompanion.a()

    val boxContent = v1.x_2.b(base2)

    if (!(stack.x() is r0.e_2)) {
      r0.h_2.c()
    }

    stack.u()

    if (stack.l()) {
      stack.t(boxFactory)
    } else {
      stack.H()
    }

    stack.w()

    val boxUpdater = h2_2.a(stack)
    h2_2.c(boxUpdater, boxMeasurePolicy, nodeCompanion.d())
    h2_2.c(boxUpdater, density, nodeCompanion.b())
    h2_2.c(boxUpdater, layoutDirection, nodeCompanion.c())
    h2_2.c(boxUpdater, view, nodeCompanion.f())

    stack.h()

    boxContent.K(n1_2.a(n1_2.b(stack)), stack, 0)
    stack.e(2058660585)
    stack.e(-2137368960)

    val rowArrangement = h0.a_2.a.m(p2.g_2.u(10F))
    val rowAlignment = alignment.g()

    val columnModifier = k0_2.C(h0.n_2.a(modifier, h0.p_2.Max), null, false, 3, null)

    stack.e(693286680)

    val measurePolicy = h0.h0_2.a(rowArrangement, rowAlignment, stack, 54)

    stack.e(-1323940314)

    val density1: p2.d_2 = stack.N(j0_2.d())
    val layoutDirection1: p2.q_2 = stack.N(j0_2.i())
    val view1: androidx.compose.ui.platform.v1_2 = stack.N(j0_2.m())

    val rowFactory = nodeCompanion.a()

    val rowContent = v1.x_2.b(columnModifier)

    if (!(stack.x() is r0.e_2)) {
      r0.h_2.c()
    }

    stack.u()

    if (stack.l()) {
      stack.t(rowFactory)
    } else {
      stack.H()
    }

    stack.w()

    val rowUpdater = h2_2.a(stack)
    h2_2.c(rowUpdater, measurePolicy, nodeCompanion.d())
    h2_2.c(rowUpdater, density1, nodeCompanion.b())
    h2_2.c(rowUpdater, layoutDirection1, nodeCompanion.c())
    h2_2.c(rowUpdater, view1, nodeCompanion.f())

    stack.h()

    rowContent.K(n1_2.a(n1_2.b(stack)), stack, 0)
    stack.e(2058660585)
    stack.e(-678309503)

    val rowScope = h0.j0_2.a
    val textSize = p2.s_2.d(14)
    val textAlign = o2.h_2.b.d()
    val overflow = o2.o_2.a.b()

    // The title takes weight 1 in the row and is limited to one line, so the icon stays at the end
    // of the row whatever the title length.
    p0.m_2.c(title, i0_2.b(rowScope, modifier, 1F, false, 2, null), textColor, textSize, null, null, null, 0L, null, o2.h_2.g(textAlign), 0L, overflow, false, 1, null, null, stack, 3072, 3120, 54768)

    val closeIcon = a2.g_2.b(l1.c_2.j, 2131230938, stack, 8)

    ScalableIconButton(closeIcon, 0F, 0F, textColor, {
      insertDoc(index, docInfo)
    }, stack, 0, 6)
    stack.M()
    stack.M()
    stack.O()
    stack.M()
    stack.M()
    stack.M()
    stack.M()
    stack.O()
    stack.M()
    stack.M()

    if (r0.l_2.O()) {
      r0.l_2.Y()
    }

    val endRestartGroup = stack.z()

    if (endRestartGroup != null) {
      // A recomposition reruns the row with the same index and docInfo, and sets bit 1 in changed.
      endRestartGroup.a { restartComposer: r0.j_2, _: Int ->
        this@DocTabsMenu.renderDocListItem(index, docInfo, restartComposer, changed or 1)
      }
    }
  }

  fun renderMainMenu(
    composer: r0.j_2,
    changed: Int,
  ) {
    val stack: r0.j_2 = composer.q(-580961657)

    if (r0.l_2.O()) {
      r0.l_2.Z(-580961657, changed, -1, "org.example.reader.doc.DocTabsMenu.MainMenuLayout (DocTabsMenu.kt:106)")
    }

    // Read so that changing the counter recomposes the menu.
    getSelectedTab()

    // This needs both this menu's own flag and the host window's menu switch. A null host, a null
    // window or a disabled menu gives false.
    val isVisible = isMenuVisible() && host?.getDocWindow()?.isMenuEnabled() == true

    val density: Context = stack.N(androidx.compose.ui.platform.x_2.g())
    // The same fraction sets the cut-off below which the menu is dropped. With a fade-out it is
    // removed before alpha reaches 0.
    val refreshLeftOrHeight = density.getResources().getFraction(2131296261, 1, 1)

    val animationSpec = a2.d_2.b(2131427341, stack, 0)
    val animationSpec2 = e0.j_2.i(animationSpec, 0, null, 6, null)

    // The menu fades between 0 and 1 instead of switching. The value animated here drives the
    // layer alpha below.
    val targetValue = if (isVisible) 1.0f else 0.0f

    val value: c2_2<Float> = e0.c_2.d(targetValue, animationSpec2, refreshLeftOrHeight, null, stack, 0, 8)

    val currentAnimatedFloat = readAnimatedFloat(value)

    // Nothing is laid out while the fade is below the threshold.
    if (currentAnimatedFloat < refreshLeftOrHeight) {
      if (r0.l_2.O()) {
        r0.l_2.Y()
      }

      val endRestartGroup = stack.z()

      if (endRestartGroup != null) {
        endRestartGroup.a { restartComposer: r0.j_2, _: Int ->
          this@DocTabsMenu.renderMainMenu(restartComposer, changed or 1)
        }
      }

      return
    } else {
      val modifier = c1.g_2.O
      val multLevel = 10F

      val layoutIdModifier = v1.u_2.b(modifier, tabId)

      // The layer block is rebuilt only when the animated state object changes. Alpha is read
      // inside the block each time it runs, not captured when the block is built.
      stack.e(1157296644)
      val alphaChanged = stack.Q(value)
      var block = stack.f()

      if (alphaChanged || block === r0.j_2.a.a()) {
        block = { graphicsLayerScope: n0_2 ->
          graphicsLayerScope.e(readAnimatedFloat(value))
          graphicsLayerScope.D(graphicsLayerScope.y0(p2.g_2.u(4F)))
          graphicsLayerScope.V(m0.g_2.c(p2.g_2.u(multLevel)))
          graphicsLayerScope.L0(false)
        }

        stack.I(block)
      }
      stack.M()

      // The clip and the layer both use the same multLevel value, so the shadow and the clip
      // follow the same shape size.
      val clipped = e1.f_2.a(m0_2.a(layoutIdModifier, block as (n0_2) -> Unit), m0.g_2.c(p2.g_2.u(multLevel)))

      // Consumes clicks on the menu surface without any indication.
      val semantic = androidx.compose.foundation.l_2.c(clipped, g0.l_2.a(), null, false, null, null, {}, 28, null)

      val background = androidx.compose.foundation.g_2.d(semantic, menuBackgroundColor(p0.i_2.a.a(stack, 8)), null, 2, null)

      stack.e(733328855)
      val alignment = c1.b_2.a
      val measurePolicy = h0.e_2.h(alignment.m(), false, stack, 0)

      stack.e(-1323940314)

      val density2: p2.d_2 = stack.N(j0_2.d())
      val layoutDirection: p2.q_2 = stack.N(j0_2.i())
      val view: androidx.compose.ui.platform.v1_2 = stack.N(j0_2.m())

      val node = x1.f_2.a0

      val boxFactory = node.a()

      val boxContent = v1.x_2.b(background)

      if (!(stack.x() is r0.e_2)) {
        r0.h_2.c()
      }

      stack.u()

      if (stack.l()) {
        stack.t(boxFactory)
      } else {
        stack.H()
      }

      stack.w()

      val boxUpdater = h2_2.a(stack)
      h2_2.c(boxUpdater, measurePolicy, node.d())
      h2_2.c(boxUpdater, density2, node.b())
      h2_2.c(boxUpdater, layoutDirection, node.c())
      h2_2.c(boxUpdater, view, node.f())

      stack.h()

      boxContent.K(n1_2.a(n1_2.b(stack)), stack, 0)
      stack.e(2058660585)
      stack.e(-2137368960)

      val arrangement = h0.a_2.a
      val rowArrangement = arrangement.m(p2.g_2.u(multLevel))
      val rowAlignment = alignment.h()

      val width2 = h0.p_2.Max

      // Width comes from the widest child, so the divider and the rows match the widest title
      // instead of filling the screen.
      val columnModifier = k0_2.y(k0_2.q(h0.n_2.b(modifier, width2), 0F, getSideMargin(), 1, null), null, false, 3, null)

      val textMultiplier = 0F
      val columnModifier2 = b0_2.j(columnModifier, p2.g_2.u(textMultiplier), p2.g_2.u(10F), p2.g_2.u(textMultiplier), p2.g_2.u(textMultiplier))

      stack.e(-483455358)

      val measurePolicy2 = h0.h_2.a(rowArrangement, rowAlignment, stack, 54)

      stack.e(-1323940314)

      val density3: p2.d_2 = stack.N(j0_2.d())
      val layoutDirection2: p2.q_2 = stack.N(j0_2.i())
      val view2: androidx.compose.ui.platform.v1_2 = stack.N(j0_2.m())

      val columnFactory = node.a()

      val columnContent = v1.x_2.b(columnModifier2)

      if (!(stack.x() is r0.e_2)) {
        r0.h_2.c()
      }

      stack.u()

      if (stack.l()) {
        stack.t(columnFactory)
      } else {
        stack.H()
      }

      stack.w()

      val columnUpdater = h2_2.a(stack)
      h2_2.c(columnUpdater, measurePolicy2, node.d())
      h2_2.c(columnUpdater, density3, node.b())
      h2_2.c(columnUpdater, layoutDirection2, node.c())
      h2_2.c(columnUpdater, view2, node.f())

      stack.h()

      columnContent.K(n1_2.a(n1_2.b(stack)), stack, 0)
      stack.e(2058660585)
      stack.e(-1163856341)

      val leftOrHeight = 16F
      val columnModifier3 = b0_2.h(modifier, p2.g_2.u(leftOrHeight), p2.g_2.u(textMultiplier))

      stack.e(733328855)
      val left = h0.e_2.h(alignment.m(), false, stack, 0)
      stack.e(-1323940314)

      val density5: p2.d_2 = stack.N(j0_2.d())
      val layoutDirection4: p2.q_2 = stack.N(j0_2.i())
      val view4: androidx.compose.ui.platform.v1_2 = stack.N(j0_2.m())

      val buttonFactory = node.a()

      val buttonContent = v1.x_2.b(columnModifier3)

      if (!(stack.x() is r0.e_2)) {
        r0.h_2.c()
      }

      stack.u()

      if (stack.l()) {
        stack.t(buttonFactory)
      } else {
        stack.H()
      }

      stack.w()

      val buttonUpdater = h2_2.a(stack)
      h2_2.c(buttonUpdater, left, node.d())
      h2_2.c(buttonUpdater, density5, node.b())
      h2_2.c(buttonUpdater, layoutDirection4, node.c())
      h2_2.c(buttonUpdater, view4, node.f())

      stack.h()

      buttonContent.K(n1_2.a(n1_2.b(stack)), stack, 0)
      stack.e(2058660585)
      stack.e(-2137368960)

      // The button to open the picker sits above the divider and the document list.
      renderOpenDocButton(stack, 8)
      stack.M()
      stack.M()
      stack.O()
      stack.M()
      stack.M()

      val m13 = arrangement.m(p2.g_2.u(textMultiplier))

      val columnModifier5 = k0_2.n(modifier, 0F, 1, null)

      stack.e(-483455358)

      val measurePolicy4 = h0.h_2.a(m13, alignment.i(), stack, 6)

      stack.e(-1323940314)

      val density7: p2.d_2 = stack.N(j0_2.d())
      val layoutDirection6: p2.q_2 = stack.N(j0_2.i())
      val view6: androidx.compose.ui.platform.v1_2 = stack.N(j0_2.m())

      val listBoxFactory = node.a()

      val listBoxContent = v1.x_2.b(columnModifier5)

      if (!(stack.x() is r0.e_2)) {
        r0.h_2.c()
      }

      stack.u()

      if (stack.l()) {
        stack.t(listBoxFactory)
      } else {
        stack.H()
      }

      stack.w()

      val listBoxUpdater = h2_2.a(stack)
      h2_2.c(listBoxUpdater, measurePolicy4, node.d())
      h2_2.c(listBoxUpdater, density7, node.b())
      h2_2.c(listBoxUpdater, layoutDirection6, node.c())
      h2_2.c(listBoxUpdater, view6, node.f())

      stack.h()

      listBoxContent.K(n1_2.a(n1_2.b(stack)), stack, 0)
      stack.e(2058660585)
      stack.e(-1163856341)

      MenuDivider(0L, 0F, stack, 0, 3)

      // With no host the list is empty, and only the button and the top divider are drawn.
      val docs: List<DocInfo> = host?.getDocs() ?: emptyList()

      val listArrangement = arrangement.m(p2.g_2.u(textMultiplier))
      val horizontalAlignment = alignment.h()

      val modifierWidth = 200F

      // The list gets a scroll state and uses 200 as its size bound, so a long list scrolls inside
      // the menu.
      val nThirdIcon = t0_2.f(k0_2.w(h0.n_2.b(modifier, width2), p2.g_2.u(modifierWidth), 0F, 2, null), t0_2.c(0, stack, 0, 1), false, null, false, 14, null)

      stack.e(-483455358)

      val measurePolicy5 = h0.h_2.a(listArrangement, horizontalAlignment, stack, 54)

      stack.e(-1323940314)

      val density8: p2.d_2 = stack.N(j0_2.d())
      val layoutDirection7: p2.q_2 = stack.N(j0_2.i())
      val view7: androidx.compose.ui.platform.v1_2 = stack.N(j0_2.m())

      val listFactory = node.a()

      val listContent = v1.x_2.b(nThirdIcon)

      if (!(stack.x() is r0.e_2)) {
        r0.h_2.c()
      }

      stack.u()

      if (stack.l()) {
        stack.t(listFactory)
      } else {
        stack.H()
      }

      stack.w()

      val listUpdater = h2_2.a(stack)
      h2_2.c(listUpdater, measurePolicy5, node.d())
      h2_2.c(listUpdater, density8, node.b())
      h2_2.c(listUpdater, layoutDirection7, node.c())
      h2_2.c(listUpdater, view7, node.f())

      stack.h()

      listContent.K(n1_2.a(n1_2.b(stack)), stack, 0)
      stack.e(2058660585)
      stack.e(-1163856341)

      val size = docs.size
      for (index in 0 until size) {
        val item = docs[index]
        stack.e(-1089329952)

        // A divider goes only before rows after the first, so n documents give n - 1 dividers, for
        // example 3 rows and 2 dividers.
        if (index > 0) {
          val height = 16F

          val modifiers = b0_2.h(c1.g_2.O, p2.g_2.u(height), p2.g_2.u(textMultiplier))

          stack.e(733328855)
          val dividerMeasurePolicy = h0.e_2.h(c1.b_2.a.m(), false, stack, 0)

          stack.e(-1323940314)

          val dividerDensity: p2.d_2 = stack.N(j0_2.d())
          val dividerLayoutDirection: p2.q_2 = stack.N(j0_2.i())
          val dividerView: androidx.compose.ui.platform.v1_2 = stack.N(j0_2.m())

          val dividerNode = x1.f_2.a0

          val dividerFactory = dividerNode.a()

          val dividerContent = v1.x_2.b(modifiers)

          if (!(stack.x() is r0.e_2)) {
            r0.h_2.c()
          }

          stack.u()

          if (stack.l()) {
            stack.t(dividerFactory)
          } else {
            stack.H()
          }

          stack.w()

          val dividerUpdater = h2_2.a(stack)
          h2_2.c(dividerUpdater, dividerMeasurePolicy, dividerNode.d())
          h2_2.c(dividerUpdater, dividerDensity, dividerNode.b())
          h2_2.c(dividerUpdater, dividerLayoutDirection, dividerNode.c())
          h2_2.c(dividerUpdater, dividerView, dividerNode.f())

          stack.h()

          dividerContent.K(n1_2.a(n1_2.b(stack)), stack, 0)
          stack.e(2058660585)
          stack.e(-2137368960)

          MenuDivider(0L, 0F, stack, 0, 3)
          stack.M()
          stack.M()
          stack.O()
          stack.M()
          stack.M()
        }

        stack.M()

        // The row gets a fixed changed value, not one derived from this call's changed.
        this@DocTabsMenu.renderDocListItem(index, item, stack, 0x240)
      }
      stack.M()
      stack.M()
      stack.O()
      stack.M()
      stack.M()
      stack.M()
      stack.M()
      stack.O()
      stack.M()
      stack.M()
      stack.M()
      stack.M()
      stack.O()
      stack.M()
      stack.M()
      stack.M()
      stack.M()
      stack.O()
      stack.M()
      stack.M()

      if (r0.l_2.O()) {
        r0.l_2.Y()
      }

      val endRestartGroup = stack.z()

      if (endRestartGroup != null) {
        endRestartGroup.a { restartComposer: r0.j_2, _: Int ->
          this@DocTabsMenu.renderMainMenu(restartComposer, changed or 1)
        }
      }

      return
    }
  }

  /**
   * Toggle for the host window's document picker. Its colour and label show whether the picker is
   * showing right now.
   */
  fun renderOpenDocButton(
    composer: r0.j_2,
    changed: Int,
  ) {
    val stack: r0.j_2 = composer.q(1182124677)

    if (r0.l_2.O()) {
      r0.l_2.Z(1182124677, changed, -1, "org.example.reader.doc.DocTabsMenu.OpenDocButton (DocTabsMenu.kt:180)")
    }

    // This holds the measured width that sets the padding. It starts at 10 and is kept across
    // recompositions, so the padding does not reset on each pass.
    stack.e(-492369756)
    var remembered = stack.f()

    if (remembered === r0.j_2.a.a()) {
      remembered = v1_2.e(10F, null, 2, null)
      stack.I(remembered)
    }

    stack.M()

    val need2 = remembered as u0_2<Float>

    val host = getHostMenuInstance()

    val tabThirdIconInspectMode = host?.getDocPicker()

    // A missing window or picker counts as not showing.
    val opened = tabThirdIconInspectMode != null && tabThirdIconInspectMode.isShowing()

    val need: Long
    if (opened) {
      stack.e(510369315)

      need = p0.i_2.a.a(stack, 8).j()

      stack.M()
    } else {
      stack.e(510369361)

      need = mutedContentColor(p0.i_2.a.a(stack, 8))

      stack.M()
    }

    val color2: String
    if (opened) {
      stack.e(510369411)

      color2 = a2.f_2.a(2131820685, stack, 0)

      stack.M()
    } else {
      stack.e(510369487)

      color2 = a2.f_2.a(2131820686, stack, 0)

      stack.M()
    }

    // The click flips the state that was captured at composition. With no window or picker the
    // click changes nothing.
    val enabled: Boolean = opened

    ScalableBox(
      null,
      {
        getHostMenuInstance()?.getDocPicker()?.setShowing(enabled.not())
      },
      y0.c_2.b(stack, 1348734067, true) { boxScope: h0.f_2, nComposer: r0.j_2, changedInt: Int ->
        if (((changedInt and 0x51) == 16) && nComposer.v()) {
          nComposer.C()
        } else {
          if (r0.l_2.O()) {
            r0.l_2.Z(1348734067, changedInt, -1, "org.example.reader.doc.DocTabsMenu.OpenDocButton.<anonymous> (DocTabsMenu.kt:195)")
          }

          val modifier = c1.g_2.O

          val borderThickness = 1F
          val width = androidx.compose.foundation.i_2.f(e1.f_2.a(k0_2.C(modifier, null, false, 3, null), m0.g_2.f()), p2.g_2.u(borderThickness), need, m0.g_2.f())

          // Keeps the horizontal padding in step with the measured width.
          val max = v1.u0_2.a(width) { size: p2.o_2 ->
            val hostMenu = getContext()

            if (hostMenu != null) {
              writeFloatState(need2, DimensionUtils.intDpToPx(p2.o_2.f(size.j()), hostMenu))
            }
          }

          val horizontalPadding = 10F

          // The horizontal padding is half the stored width, and the vertical padding is half of
          // 10, which is 5.
          val fMinSpace = b0_2.h(max, p2.g_2.u(readFloatState(need2) / 2), p2.g_2.u(horizontalPadding / 2))
          val color3 = need

          nComposer.e(733328855)
          val alignment = c1.b_2.a
          val measurePolicy = h0.e_2.h(alignment.m(), false, nComposer, 0)

          nComposer.e(-1323940314)
          val density: p2.d_2 = nComposer.N(j0_2.d())
          val layoutDirection: p2.q_2 = nComposer.N(j0_2.i())
          val view: androidx.compose.ui.platform.v1_2 = nComposer.N(j0_2.m())

          val node = x1.f_2.a0

          val factory = node.a()

          val content = v1.x_2.b(fMinSpace)

          if (!(nComposer.x() is r0.e_2)) {
            r0.h_2.c()
          }

          nComposer.u()

          if (nComposer.l()) {
            nComposer.t(factory)
          } else {
            nComposer.H()
          }

          nComposer.w()

          val updater = h2_2.a(nComposer)
          h2_2.c(updater, measurePolicy, node.d())
          h2_2.c(updater, density, node.b())
          h2_2.c(updater, layoutDirection, node.c())
          h2_2.c(updater, view, node.f())

          nComposer.h()

          content.K(n1_2.a(n1_2.b(nComposer)), nComposer, 0)
          nComposer.e(2058660585)

          nComposer.e(-2137368960)

          p0.m_2.c(color2, h0.g_2.a.b(modifier, alignment.c()), color3, 0L, null, null, null, 0L, null, null, 0L, 0, false, 1, null, null, nComposer, 0, 3456, 53240)
          nComposer.M()
          nComposer.M()
          nComposer.O()
          nComposer.M()
          nComposer.M()

          if (r0.l_2.O()) {
            r0.l_2.Y()
          }
        }
      },
      stack,
      384,
      1,
    )

    if (r0.l_2.O()) {
      r0.l_2.Y()
    }

    val endRestartGroup = stack.z()

    if (endRestartGroup != null) {
      endRestartGroup.a { restartComposer: r0.j_2, _: Int ->
        this@DocTabsMenu.renderOpenDocButton(restartComposer, changed or 1)
      }
    }
  }

  /**
   * show = true hides the menu at once and cancels any pending close. The default false schedules
   * a delayed close instead.
   */
  fun updateTimerState(show: Boolean = false) {
    if (show) {
      if (this@DocTabsMenu.delayCloseTimer.state != TaskState.STOPPED) {
        this@DocTabsMenu.delayCloseTimer.stop()
      }

      setMenuVisible(false)
    } else if (this@DocTabsMenu.delayCloseTimer.state == TaskState.RUNNING) {
      return
    } else {
      this@DocTabsMenu.delayCloseTimer.start()
    }
  }

  /**
   * Null when there is no host or the host has no window. The size callback in renderOpenDocButton
   * then skips its update.
   */
  fun getContext(): Context? {
    val hostTabs = host
    return if (hostTabs != null) {
      hostTabs.getDocWindow()?.getContext()
    } else {
      null
    }
  }

  fun getHostMenuInstance(): DocWindow? {
    return host?.getDocWindow()
  }

  fun getSelectedTab(): Int {
    return selectedTab.getValue().toInt()
  }

  fun getSideMargin(): Float {
    return sideMargin.getValue().I()
  }

  fun getTabId(): String = tabId

  fun isMenuVisible(): Boolean {
    return menuVisible.getValue()
  }

  /**
   * Only the read in renderMainMenu makes this useful: each call makes the menu compose again.
   */
  fun incrementSelectedTab() {
    setSelectedTab(getSelectedTab() + 1)
  }

  /**
   * Called from a row's trailing icon. The close is scheduled only when a host exists.
   */
  fun insertDoc(index: Int, docInfo: DocInfo) {
    val windowDocTabs = host

    if (windowDocTabs != null) {
      windowDocTabs.onDocIconClick(index, docInfo)
      updateTimerState()
    }
  }

  /**
   * Called from a click on the row. The close is scheduled only when the host's onDocClick returns
   * true, so a refused click leaves the menu open.
   */
  fun removeDoc(
    index: Int,
    docInfo: DocInfo,
  ) {
    val hostTabs = host

    if (hostTabs != null && hostTabs.onDocClick(index, docInfo)) {
      updateTimerState()
    }
  }
}
