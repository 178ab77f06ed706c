/*
 * Draws the more-options menu body for the item held in state, and draws nothing when the state
 * holds null. An editable name field comes first, then a divider, then actions chosen by a
 * remembered recycled flag. Every action reads manager.selectedItem when it is clicked, not the
 * item drawn here.
 */
package net.britefen.reader.bookshelf

import androidx.compose.ui.platform.j0_2
import app.ui.LineEditText
import bookshelf.BookshelfItem
import c1.b_2
import h0.b0_2
import h0.e_2
import h0.i_2
import menu.MenuItemDivider
import menu.RippleIconTextMenuItem
import r0.h2_2
import r0.h_2
import r0.j_2
import r0.l_2
import r0.n1_2
import r0.u0_2
import v1.x_2
import x1.f_2

internal class ItemMoreMenuContent(
    private val state: u0_2<BookshelfItem?>,
    private val manager: BookshelfManager
) : Function3<i_2, j_2, Int, Unit> {
    override fun invoke(
        visibilityScope: i_2,
        composer: j_2,
        changed: Int
    ) {
        // The visibilityScope change bits (0b1110) are filled in only when the caller left them at
        // zero: 0b0100 if composer.Q(visibilityScope) is true, else 0b0010.
        var bitmask = changed
        if (bitmask and 0b1110 == 0) {
            bitmask = bitmask or if (composer.Q(visibilityScope)) {
                0b0100
            } else {
                0b0010
            }
        }
        // Skips the whole body when the masked bits equal 0b0001_0010 and composer.v() is true.
        // For example, changed 0b0001_0000 with Q false gives 0b0001_0010 and skips, while Q true
        // gives 0b0001_0100 and draws.
        if (bitmask and 0b0101_1011 == 0b0001_0010 && composer.v()) {
            composer.C()
            return
        }

        // Trace start; l_2.Y() at the end closes it under the same l_2.O() check, even when no
        // item is selected.
        if (l_2.O()) {
            l_2.Z(
                1628675709,
                bitmask,
                -1,
                "net.britefen.reader.bookshelf.BookshelfManager.ItemMoreMenu.<anonymous>.<anonymous> (BookshelfManager.kt:1172)"
            )
        }

        val selectedItem = state.value
        if (selectedItem != null) {
            val nameModifier = b0_2.h(
                c1.g_2.O,
                p2.g_2.u(10F),
                p2.g_2.u(6F)
            )
            // The four composer.e calls opened from here up to the column scope are matched, in
            // reverse order, by the four composer.M calls after LineEditText, so any change to one
            // side needs the same change on the other.
            composer.e(733328855)
            val columnMeasurePolicy = e_2.h(
                b_2.a.m(),
                false,
                composer,
                0
            )
            composer.e(-1323940314)
            val density = composer.N(j0_2.d())
            val layoutDirection = composer.N(j0_2.i())
            val viewConfig = composer.N(j0_2.m())
            val layoutNodeFactory = f_2.a0
            val layoutNodeConstructor = layoutNodeFactory.a()
            val layoutStructure = x_2.b(nameModifier)
            if (composer.x() !is r0.e_2) {
                h_2.c()
            }
            composer.u()
            if (composer.l()) {
                composer.t(layoutNodeConstructor)
            } else {
                composer.H()
            }
            composer.w()

            // The measure policy, density, layout direction and view configuration read above are
            // stored into the node, each with its own setter from layoutNodeFactory.
            val layoutNode = h2_2.a(composer)
            h2_2.c(layoutNode, columnMeasurePolicy, layoutNodeFactory.d())
            h2_2.c(layoutNode, density, layoutNodeFactory.b())
            h2_2.c(layoutNode, layoutDirection, layoutNodeFactory.c())
            h2_2.c(layoutNode, viewConfig, layoutNodeFactory.f())
            composer.h()
            layoutStructure.invoke(n1_2.a(n1_2.b(composer)), composer, 0)
            composer.e(2058660585)
            composer.e(-2137368960)
            val columnScope = h0.g_2.a
            // The field shows the item's current name, but RenameTextCallback renames
            // manager.selectedItem as read when the callback runs, not this captured item.
            LineEditText(
                selectedItem,
                selectedItem.getName(),
                false,
                RenameTextCallback(manager),
                composer,
                8,
                4
            )
            composer.M()
            composer.M()
            composer.O()
            composer.M()
            composer.M()

            // Keeps only the visibilityScope bits, which every divider and menu item below
            // receives.
            val currentChanged = bitmask and 0b1110
            MenuItemDivider(visibilityScope, composer, currentChanged)

            // Recycled flag is remembered per item
            composer.e(1157296644)
            val itemChanged = composer.Q(selectedItem)
            var recycledState = composer.f()
            // The flag is seeded from isRecycled() and rebuilt only when composer.Q(selectedItem)
            // is true or the slot holds j_2.a.a(); otherwise the stored state is reused.
            if (itemChanged || recycledState === j_2.a.a()) {
                recycledState = r0.v1_2.e(selectedItem.isRecycled(), null, 2, null)
                composer.I(recycledState)
            }
            composer.M()

            val recycledState2 = recycledState as u0_2<Boolean>
            // A non-recycled item gets one action wired to DeleteAction2, which calls recycleItem.
            // A recycled item gets ToggleAction (restoreItem) and PinAction (deleteItem) with a
            // divider between them.
            if (!readBoolean(recycledState2)) {
                composer.e(2009545523)
                RippleIconTextMenuItem(
                    visibilityScope,
                    null,
                    a2.f_2.a(2131820602, composer, 0),
                    false,
                    true,
                    false,
                    DeleteAction2(manager),
                    composer,
                    currentChanged or 0b0110_0000_0000_0000,
                    21
                )
                composer.M()
            } else {
                composer.e(2009545863)
                RippleIconTextMenuItem(
                    visibilityScope,
                    null,
                    a2.f_2.a(2131820603, composer, 0),
                    false,
                    false,
                    false,
                    ToggleAction(manager),
                    composer,
                    currentChanged,
                    29
                )
                MenuItemDivider(visibilityScope, composer, currentChanged)
                RippleIconTextMenuItem(
                    visibilityScope,
                    null,
                    a2.f_2.a(2131820601, composer, 0),
                    false,
                    true,
                    false,
                    PinAction(manager),
                    composer,
                    currentChanged or 0b0110_0000_0000_0000,
                    21
                )
                composer.M()
            }
        }
        if (l_2.O()) {
            l_2.Y()
        }
    }

    companion object {
        private fun readBoolean(item: u0_2<Boolean>): Boolean = item.getValue()
    }
}
