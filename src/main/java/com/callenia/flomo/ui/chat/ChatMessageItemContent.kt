/*
 * Renders one row of a lazily composed chat list. Given the scope and index, it looks up the
 * message, wraps it in a top-start box that animates with list changes, pairs it with group
 * metadata read from the far end of metas, and builds the row's actions before handing everything
 * to MessageRow. Each action is remembered and rebuilt only when the message instance, sink or
 * context it captures changes. Selection, quoting, previews and the pat tick go through the state
 * holders passed to the constructor, so an action taken in one row updates state that every row
 * reads.
 */
package com.callenia.flomo.ui.chat

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.nav.NavSink

/**
 * Each call composes one item. The delegates are kept as state holders rather than values so the
 * actions built below can write back to them, while the reads of .value inside invoke subscribe
 * the item to changes.
 */
internal class ChatMessageItemContent(
    private val items: List<ChatMsg>,
    private val metas: List<MsgGroupMeta>,
    private val n: Int,
    private val sink: NavSink?,
    private val curIdDelegate: State<String>,
    private val selectionModeDelegate: MutableState<Boolean>,
    private val context: Context,
    private val patTickDelegate: MutableState<Long>,
    private val selectedDelegate: MutableState<Set<String>>,
    private val pendingQuoteDelegate: MutableState<ChatMsg?>,
    private val previewDelegate: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if index is outside items, so the list must never report more items than
        // items.size.
        val msg = items.get(index)
        val modifier = with(scope) { Modifier.animateItem() }
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // metas run in the opposite order of items
            val metaIndex = n - 1 - index
            // Example: with n = 5, index 0 reads metas[4] and index 4 reads metas[0]. If index is
            // at least n, or metas is too short, a default meta built from fixed values is used
            // instead of throwing.
            val meta = if (metaIndex >= 0 && metaIndex < metas.size) {
                metas.get(metaIndex)
            } else {
                MsgGroupMeta(
                    true,
                    true,
                    "",
                )
            }
            val selectionMode = selectionModeDelegate.value
            // The open action is rebuilt when the context or sink instance changes. Without a sink
            // there is nowhere to open a memo, so knowledge-base hits are not clickable.
            val onOpen: ((Int) -> Unit)? = sink?.let { s -> remember(context, s) { OpenMemoHandler(context, s) } }
            val onRetry: ((String) -> Unit)? = if (sink == null) null else remember(msg) { RetryToolHandler(msg) }
            // Reading these holders here subscribes the row to them, so a new selection set
            // recomposes it. isSelected is true only when the set contains this message's id.
            val isSelected = selectedDelegate.value.contains(msg.id)
            // Actions that capture msg are rebuilt when a different message instance reaches this
            // index, so a reused slot never acts on a stale message.
            val onSelect = remember(msg) { ToggleSelectionHandler(msg, selectedDelegate) }
            val onQuote = remember(msg) { SetPendingQuoteHandler(msg, pendingQuoteDelegate) }
            // This action and the ones for card clicks and restart generation capture only state
            // holders, so they are built once per slot and then reused.
            val onToggleSelect = remember { EnterSelectionHandler(selectionModeDelegate, selectedDelegate) }
            val onDelete = remember(msg) { DeleteMsgHandler(msg) }
            val onForward = remember(msg) { ResendHandler(msg) }
            val onEdit = remember(msg) { ResolveAskHandler(msg) }
            // The approval answers the interaction this message holds in the open session.
            val onApprovalDecision: (Boolean) -> Unit = remember(msg, curIdDelegate) {
                { approve -> ChatRepository.resolveAuth(msg.id, approve) }
            }
            val onCardClick: (Artifact) -> Unit = remember { { a -> previewDelegate.value = a } }
            // Regenerate resends the user message this answer replies to (the next older user
            // message in items) and ticks patTick, which brings the list back to the latest.
            val onRestartGenerate: () -> Unit = remember(msg, index) {
                {
                    items.drop(index + 1).firstOrNull { it.isUser }?.let { ResendHandler(it)() }
                    patTickDelegate.value = System.currentTimeMillis()
                }
            }
            MessageRow(
                msg,
                meta,
                selectionMode,
                isSelected,
                onSelect,
                onQuote,
                onToggleSelect,
                onDelete,
                onForward,
                onEdit,
                onApprovalDecision,
                onCardClick,
                onOpen,
                onRetry,
                onRestartGenerate,
            )
        }
    }
}
