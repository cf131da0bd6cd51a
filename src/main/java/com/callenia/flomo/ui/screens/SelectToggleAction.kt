/*
 * Selection toggle for one memo's id that keeps selectMode and selectedIds consistent. The first
 * toggle enters select mode with only this memo selected. Later toggles add or remove the id, and
 * removing the last id leaves select mode, so this action never leaves select mode on with an
 * empty set.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.Memo

internal class SelectToggleAction(
    private val memo: Memo,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>
) : () -> Unit {
    override fun invoke() {
        if (!selectMode.value) {
            selectMode.value = true
            // Replaces any leftover ids instead of adding to them.
            selectedIds.value = setOf(memo.id)
            return
        }
        if (selectedIds.value.contains(memo.id)) {
            selectedIds.value = selectedIds.value - memo.id
            if (selectedIds.value.isEmpty()) selectMode.value = false
        } else {
            selectedIds.value = selectedIds.value + memo.id
        }
    }
}
