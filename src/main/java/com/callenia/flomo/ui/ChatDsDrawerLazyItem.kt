/*
 * Builds the row for one entry of a lazy session list. invoke looks up the session at the given
 * index and checks whether it is the current session and whether its menu is open. It hands
 * SessionRow click actions that are cached in composition slots. The three MutableState fields are
 * shared with those actions, so a row's callbacks can write menu, rename and delete targets back
 * into state held by the drawer.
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

// Item content of the ChatDsDrawer session list: one SessionRow per session.
internal class ChatDsDrawerLazyItem(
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
        // Bits under mask 6 describe scope and bits under 0x30 describe itemIdx. When the caller
        // leaves them unset, the composer is asked: 4 or 32 marks a change, and 2 or 16 marks no
        // change.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(itemIdx)) 32 else 16
        }
        // The body is skipped only when the masked bits equal exactly 146. For example, with
        // changed = 0 and neither argument different, dirty = 2 | 16 = 18, which masks to 18, so
        // the row is still composed.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // itemIdx must be a valid index of items, so this list must be the one whose size the
            // lazy list was given; otherwise the lookup throws.
            val s = items[itemIdx]
            composer.startReplaceGroup(614089502)
            // Reading the state values during composition makes this row recompose when the
            // current id or the menu id changes.
            val isCur = s.id == curIdDelegate.value
            val menuOpen = menuForDelegate.value == s.id
            // Slots are read in call order, so these six remember steps must keep their order and
            // count on every pass. The first action depends only on menuForDelegate and is built
            // once per slot.
            var remembered1 =
                composer.rememberedValue()
            if (remembered1 === Composer.Empty) {
                remembered1 =
                    SessionAction1(menuForDelegate)
                composer.updateRememberedValue(remembered1)
            }
            val action1: () -> Unit =
                remembered1 as () -> Unit
            // The remaining actions capture s, so each is rebuilt when a different session
            // instance lands at this index, which keeps every callback bound to the row's present
            // session.
            val changed2 = composer.changedInstance(s)
            var remembered2 =
                composer.rememberedValue()
            if (changed2 ||
                remembered2 === Composer.Empty
            ) {
                remembered2 =
                    SessionAction2(s, menuForDelegate)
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
                    SessionAction3(s, renameForDelegate, menuForDelegate)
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
                    SessionAction4(s, deleteForDelegate, menuForDelegate)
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
                    SessionAction5(s, menuForDelegate)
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
                    SessionAction6(s, menuForDelegate)
                composer.updateRememberedValue(remembered6)
            }
            // Modifier.animateItem from the item scope animates the row as it appears, disappears
            // or moves.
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
