/*
 * Toggles one contact's id in the shared selection, adding or removing by the sel flag captured
 * when built, not by the current set.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.AgentContactEntity

internal class ToggleContactSelection(
    private val selected: MutableState<Set<String>>,
    private val sel: Boolean,
    private val c: AgentContactEntity,
) : () -> Unit {
    override fun invoke() {
            selected.value = if (sel) selected.value - c.id else selected.value + c.id
    }
}
