/*
 * Tag-click callback that adds or removes the tag in the AND-filter set, then updates the filter
 * label.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

internal class TagFilterAction(
    private val andFilter: MutableState<Set<String>>,
    private val filter: MutableState<String>
) : (String) -> Unit {
    override fun invoke(tag: String) {
        var next = andFilter.value
        next = if (next.contains(tag)) next - tag else next + tag
        andFilter.value = next
        // Tapping "a" on an empty set gives {a} and shows "# a"; tapping "a" again empties the
        // set and shows the fixed label.
        filter.value = if (next.isEmpty()) "全部" else "# $tag"
    }
}
