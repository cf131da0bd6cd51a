/*
 * Turns a chip click into onPick, called with the fixed string s.
 */
package com.callenia.flomo.ui.chat

class SuggestChipOnPick(
    private val onPick: (String) -> Unit,
    private val s: String,
) : () -> Unit {
    override fun invoke() {
        onPick(s)
    }
}
