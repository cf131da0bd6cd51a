/*
 * Renders one row of a lazily composed chat list. Given the scope and index, it looks up the
 * message, wraps it in a top-start layout node that animates with list changes, pairs it with
 * group metadata read from the far end of metas, and builds the row's actions before handing
 * everything to MessageRow. Each action is cached in a composition slot and rebuilt only when the
 * message instance, sink, context or curIdDelegate it captures changes. Selection, quoting,
 * previews and the pat tick go through the state holders passed to the constructor, so an action
 * taken in one row updates state that every row reads.
 */
package com.callenia.flomo.ui.chat

import android.content.Context

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode

import com.callenia.flomo.ui.nav.NavSink

/**
 * Each call composes one item. The delegates are kept as state holders rather than values so the
 * actions built below can write back to them, while the reads of .value inside invoke subscribe
 * the item to changes.
 */
class ChatMessageItemContent(
    private val items: List<ChatMsg>,
    private val metas: List<MsgGroupMeta>,
    private val n: Int,
    private val sink: NavSink?,
    private val curIdDelegate: State<Int>,
    private val selectionModeDelegate: MutableState<Boolean>,
    private val context: Context,
    private val patTickDelegate: MutableState<Long>,
    private val selectedDelegate: MutableState<Set<String>>,
    private val pendingQuoteDelegate: MutableState<ChatMsg?>,
    private val previewDelegate: MutableState<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // localDirty starts from the caller's flags. Where the caller left a parameter's bits at
        // zero, the composer compares that parameter with the last composition and sets either a
        // "changed" or a "same" bit.
        var localDirty = changed
        if (changed and 0x6 == 0) {
            localDirty = localDirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            localDirty = localDirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when the masked flags equal 0x92, which also needs the 0x80
        // bit, and only the incoming changed can supply it. Example: changed = 0 with a new index
        // gives 0x2 or 0x20 = 0x22, and 0x22 and 0x93 = 0x02, so the body runs.
        if (composer.shouldExecute(localDirty and 0x93 != 0x92, localDirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    localDirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // This throws if index is outside items, so the list must never report more items than
            // items.size.
            val msg = items.get(index)
            // This group holds every slot of the item and is closed after endNode. Everything
            // between must run in the same order on each pass, because remembered values are
            // matched to slots by position.
            composer.startReplaceGroup(-723659760)
            val modifier = with(scope) { Modifier.animateItem() }
            val policy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalMap
            val materialized = composer.materializeModifier(modifier)
            composer.startReusableNode()
            // A new node is created only on first insertion. On recomposition the existing node is
            // reused, and the updater applies only values that differ.
            if (composer.inserting) {
                composer.createNode(ComposeUiNode.Constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.init(hashCode, ComposeUiNode.SetCompositeKeyHash)
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(materialized, ComposeUiNode.SetModifier)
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
            // The null and non-null branches open groups with different keys. When sink switches
            // between null and non-null, the remembered slot from the other branch is therefore
            // never misread.
            val onOpen: Function1<String?, Unit>? = if (sink == null) {
                composer.startReplaceGroup(-1874791213)
                composer.endReplaceGroup()
                null
            } else {
                composer.startReplaceGroup(-1874791212)
                // The open action is rebuilt when the context or sink instance changes. Otherwise
                // the remembered lambda is reused, so MessageRow receives the same instance.
                val changedInstance = composer.changedInstance(context) or composer.changedInstance(sink)
                var rememberedValue = composer.rememberedValue()
                if (changedInstance || rememberedValue === Composer.Empty) {
                    rememberedValue = MessageRowAction1(context, sink)
                    composer.updateRememberedValue(rememberedValue)
                }
                composer.endReplaceGroup()
                rememberedValue as Function1<String?, Unit>
            }
            val onRecall: Function1<Any?, Unit>? = if (sink == null) {
                composer.startReplaceGroup(-1874236375)
                composer.endReplaceGroup()
                null
            } else {
                composer.startReplaceGroup(-1874236374)
                val changedInstance = composer.changedInstance(msg)
                var rememberedValue = composer.rememberedValue()
                if (changedInstance || rememberedValue === Composer.Empty) {
                    rememberedValue = MessageRowAction2(msg)
                    composer.updateRememberedValue(rememberedValue)
                }
                composer.endReplaceGroup()
                rememberedValue as Function1<Any?, Unit>
            }
            // Reading these holders here subscribes the row to them, so a new tick or selection
            // set recomposes it. isSelected is true only when the set contains this message's id.
            val patTick = patTickDelegate.value
            val isSelected = selectedDelegate.value.contains(msg.id)
            // Actions that capture msg are rebuilt when a different message instance reaches this
            // index, so a reused slot never acts on a stale message.
            val changedInstance = composer.changedInstance(msg)
            var rememberedValue = composer.rememberedValue()
            if (changedInstance || rememberedValue === Composer.Empty) {
                rememberedValue = MessageRowAction3(msg, selectedDelegate)
                composer.updateRememberedValue(rememberedValue)
            }
            val onSelect = rememberedValue as Function0<Unit>
            val changedInstance_1 = composer.changedInstance(msg)
            var rememberedValue_1 = composer.rememberedValue()
            if (changedInstance_1 || rememberedValue_1 === Composer.Empty) {
                rememberedValue_1 = MessageRowAction4(msg, pendingQuoteDelegate)
                composer.updateRememberedValue(rememberedValue_1)
            }
            val onQuote = rememberedValue_1 as Function0<Unit>
            // This action and the ones for card clicks and restart generation capture only state
            // holders, so they are built once per slot and then reused.
            var rememberedValue_2 = composer.rememberedValue()
            if (rememberedValue_2 === Composer.Empty) {
                rememberedValue_2 = MessageRowAction5(selectionModeDelegate, selectedDelegate)
                composer.updateRememberedValue(rememberedValue_2)
            }
            val onToggleSelect = rememberedValue_2 as Function1<String?, Unit>
            val changedInstance_2 = composer.changedInstance(msg)
            var rememberedValue_3 = composer.rememberedValue()
            if (changedInstance_2 || rememberedValue_3 === Composer.Empty) {
                rememberedValue_3 = MessageRowAction6(msg)
                composer.updateRememberedValue(rememberedValue_3)
            }
            val onDelete = rememberedValue_3 as Function0<Unit>
            val changedInstance_3 = composer.changedInstance(msg)
            var rememberedValue_4 = composer.rememberedValue()
            if (changedInstance_3 || rememberedValue_4 === Composer.Empty) {
                rememberedValue_4 = MessageRowAction7(msg)
                composer.updateRememberedValue(rememberedValue_4)
            }
            val onForward = rememberedValue_4 as Function0<Unit>
            val changedInstance_4 = composer.changedInstance(msg)
            var rememberedValue_5 = composer.rememberedValue()
            if (changedInstance_4 || rememberedValue_5 === Composer.Empty) {
                rememberedValue_5 = MessageRowAction8(msg)
                composer.updateRememberedValue(rememberedValue_5)
            }
            val onEdit = rememberedValue_5 as Function1<String?, Unit>
            // The approval action is also rebuilt when curIdDelegate itself changes, not only when
            // a new message arrives.
            val changed_1 = composer.changed(curIdDelegate) or composer.changedInstance(msg)
            var rememberedValue_6 = composer.rememberedValue()
            if (changed_1 || rememberedValue_6 === Composer.Empty) {
                rememberedValue_6 = MessageRowAction9(msg, curIdDelegate)
                composer.updateRememberedValue(rememberedValue_6)
            }
            val onApprovalDecision = rememberedValue_6 as Function1<Any?, Unit>
            var rememberedValue_7 = composer.rememberedValue()
            if (rememberedValue_7 === Composer.Empty) {
                rememberedValue_7 = MessageRowAction10(previewDelegate)
                composer.updateRememberedValue(rememberedValue_7)
            }
            val onCardClick = rememberedValue_7 as Function1<Any?, Unit>
            // The retry-delete action is created even when sink is null, unlike onOpen and
            // onRecall.
            val changedInstance_6 = composer.changedInstance(sink)
            var rememberedValue_8 = composer.rememberedValue()
            if (changedInstance_6 || rememberedValue_8 === Composer.Empty) {
                rememberedValue_8 = MessageRowAction11(sink)
                composer.updateRememberedValue(rememberedValue_8)
            }
            val onRetryDelete = rememberedValue_8 as Function0<Unit>
            var rememberedValue_9 = composer.rememberedValue()
            if (rememberedValue_9 === Composer.Empty) {
                rememberedValue_9 = MessageRowAction12(patTickDelegate)
                composer.updateRememberedValue(rememberedValue_9)
            }
            val onRestartGenerate = rememberedValue_9 as Function0<Unit>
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
                onRecall,
                onRetryDelete,
                onRestartGenerate,
                patTick,
                composer,
                0x180000 or ChatMsg.`$stable` or (MsgGroupMeta.`$stable` shl 3),
                196656,
                0,
            )
            // This closes the node opened by startReusableNode, so MessageRow's content becomes
            // that node's children.
            composer.endNode()
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the item keeps its previous output unchanged.
            composer.skipToGroupEnd()
        }
    }
}
