/*
 * Composes one row of the nested drawer's session list. The session is taken by index, and its
 * current and menu-open status are derived from shared state. SessionRow then receives cached
 * action lambdas, and those lambdas write back into the menu, rename and delete MutableState
 * fields. The row is skipped when its change bits show nothing relevant moved.
 */
package com.callenia.flomo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.callenia.flomo.ui.chat.ChatSession

// Item content of the nested ChatDsDrawer session list: one SessionRow per session.
internal class NestedChatDsDrawerLazyItem(
    private val items: List<ChatSession>,
    private val haptic: HapticFeedback,
    private val closeDrawer: () -> Unit,
    private val curIdDelegate: State<String?>,
    private val menuForDelegate: MutableState<String?>,
    private val renameForDelegate: MutableState<String?>,
    private val deleteForDelegate: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        itemIdx: Int,
        composer: Composer,
        changed: Int,
    ) {
        // When the caller has not already settled them, the scope bits (mask 6) and index bits
        // (mask 0x30) are filled in by asking the composer. A difference sets 4 or 32, and an
        // unchanged value sets 2 or 16.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(itemIdx)) 32 else 16
        }
        // Skipping needs the masked bits to equal exactly 146. For example, changed = 0 with scope
        // and index unchanged gives dirty = 18, which is not 146, so the body runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Indexing throws unless itemIdx is within items, so the lazy list must be sized from
            // this same list.
            val s = items[itemIdx]
            composer.startReplaceGroup(-1972619700)
            // Both state reads happen inside composition, so a new current id or a new menu target
            // triggers recomposition of this row.
            val isCur = s.id == curIdDelegate.value
            val menuOpen = menuForDelegate.value == s.id
            // Remembered values are matched by position, so the count and sequence of these
            // lookups must stay fixed on every pass. This first action captures only
            // menuForDelegate, so it is created once and then reused.
            var remembered1 =
                composer.rememberedValue()
            if (remembered1 === Composer.Empty) {
                remembered1 =
                    NestedSessionAction1(menuForDelegate)
                composer.updateRememberedValue(remembered1)
            }
            val action1: () -> Unit =
                remembered1 as () -> Unit
            // Every later action holds s, so changedInstance forces a fresh lambda when the
            // session object at this index is replaced; otherwise a callback would act on a stale
            // session.
            val changed2 = composer.changedInstance(s)
            var remembered2 =
                composer.rememberedValue()
            if (changed2 ||
                remembered2 === Composer.Empty
            ) {
                remembered2 =
                    NestedSessionAction2(s, menuForDelegate)
                composer.updateRememberedValue(remembered2)
            }
            val action2: () -> Unit =
                remembered2 as () -> Unit
            val feedback = haptic
            val onClose: () -> Unit = closeDrawer
            val changed3 = composer.changedInstance(s)
            var remembered3 =
                composer.rememberedValue()
            if (changed3 ||
                remembered3 === Composer.Empty
            ) {
                remembered3 =
                    NestedSessionAction3(s, renameForDelegate, menuForDelegate)
                composer.updateRememberedValue(remembered3)
            }
            val action3: () -> Unit =
                remembered3 as () -> Unit
            val changed4 = composer.changedInstance(s)
            var remembered4 =
                composer.rememberedValue()
            if (changed4 ||
                remembered4 === Composer.Empty
            ) {
                remembered4 =
                    NestedSessionAction4(s, deleteForDelegate, menuForDelegate)
                composer.updateRememberedValue(remembered4)
            }
            val action4: () -> Unit =
                remembered4 as () -> Unit
            val changed5 = composer.changedInstance(s)
            var remembered5 =
                composer.rememberedValue()
            if (changed5 ||
                remembered5 === Composer.Empty
            ) {
                remembered5 =
                    NestedSessionAction5(s, menuForDelegate)
                composer.updateRememberedValue(remembered5)
            }
            val action5: () -> Unit =
                remembered5 as () -> Unit
            val changed6 = composer.changedInstance(s)
            var remembered6 =
                composer.rememberedValue()
            if (changed6 ||
                remembered6 === Composer.Empty
            ) {
                remembered6 =
                    NestedSessionAction6(s, menuForDelegate)
                composer.updateRememberedValue(remembered6)
            }
            // animateItem is called inside the item scope so that insertions, removals and moves
            // of this row are animated.
            SessionRow(s, isCur, menuOpen, action1, action2, feedback, onClose, action3, action4, action5, remembered6 as () -> Unit, with(scope) { Modifier.animateItem() }, composer, ChatSession.`$stable` or 0xc00, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
