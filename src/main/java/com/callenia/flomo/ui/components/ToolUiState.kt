/*
 * Holds one process-wide map that keeps insertion order and is shared by reference, so any
 * caller's changes are visible to every reader.
 */
package com.callenia.flomo.ui.components

object ToolUiState {
    val resultOpen = LinkedHashMap<String, Boolean>()
}
