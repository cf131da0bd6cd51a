/*
 * Turns on selection mode with exactly the given id selected.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.runtime.MutableState

class EnterSelectionHandler(
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(id: String) {
        selectionMode.value = true
        // Any earlier selection is dropped, not extended.
        selected.value = setOf(id)
    }
}
