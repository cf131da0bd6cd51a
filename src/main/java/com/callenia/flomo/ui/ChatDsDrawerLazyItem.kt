/*
 * Builds the row for one entry of a lazy session list. invoke looks up the session at the given
 * index and checks whether it is the current session and whether its menu is open. It hands
 * SessionRow click actions (the ChatDs* classes) that are remembered per session. The three
 * MutableState fields are shared with those actions, so a row's callbacks can write menu, rename
 * and delete targets back into state held by the drawer.
 */
package com.callenia.flomo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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
    private val renameForDelegate: MutableState<ChatSession?>,
    private val deleteForDelegate: MutableState<ChatSession?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        itemIdx: Int,
    ) {
        // itemIdx must be a valid index of items, so this list must be the one whose size the
        // lazy list was given; otherwise the lookup throws.
        val s = items[itemIdx]
        // Reading the state values during composition makes this row recompose when the
        // current id or the menu id changes.
        val isCur = s.id == curIdDelegate.value
        val menuOpen = menuForDelegate.value == s.id
        // The first action depends only on menuForDelegate and is built once per slot.
        val action1: () -> Unit = remember { ChatDsMenuClose(menuForDelegate) }
        // The remaining actions capture s, so each is rebuilt when a different session
        // instance lands at this index, which keeps every callback bound to the row's present
        // session.
        val action2: () -> Unit = remember(s) { ChatDsMenuSelect(s, menuForDelegate) }
        val action3: () -> Unit = remember(s) { ChatDsRenameAction(s, renameForDelegate, menuForDelegate) }
        val action4: () -> Unit = remember(s) { ChatDsDeleteAction(s, deleteForDelegate, menuForDelegate) }
        val action5: () -> Unit = remember(s) { ChatDsPinAction(s, menuForDelegate) }
        val action6: () -> Unit = remember(s) { ChatDsForkAction(s, menuForDelegate) }
        // Modifier.animateItem from the item scope animates the row as it appears, disappears
        // or moves.
        SessionRow(s, isCur, menuOpen, action1, action2, haptic, closeDrawer, action3, action4, action5, action6, with(scope) { Modifier.animateItem() })
    }
}
