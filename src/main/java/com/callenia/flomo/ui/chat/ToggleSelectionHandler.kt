/*
 * Toggles the captured message's id in a shared selection set held in Compose state.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.runtime.MutableState

class ToggleSelectionHandler(
    private val msg: ChatMsg,
    private val selected: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned rather than mutating the old one, so Compose sees the change; for
        // example {a, b} with id a becomes {b}.
        selected.value = if (msg.id in selected.value) {
            selected.value - msg.id
        } else {
            selected.value + msg.id
        }
    }
}
