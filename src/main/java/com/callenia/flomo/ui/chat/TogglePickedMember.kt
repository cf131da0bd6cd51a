/*
 * Adds or removes one contact's id in the picked set, deciding by the sel flag captured when
 * built, not by the set's current contents.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.AgentContactEntity

internal class TogglePickedMember(
    private val sel: Boolean,
    private val c: AgentContactEntity,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        picked.value = if (sel) picked.value - c.id else picked.value + c.id
    }
}
