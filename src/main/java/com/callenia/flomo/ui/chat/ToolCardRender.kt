/*
 * Describes how tool runs are shown: one card per run, or one merged card for repeated successful
 * runs.
 */
package com.callenia.flomo.ui.chat

/** Either a single tool card or an aggregated group of same-name successful runs. */
sealed class ToolCardRender {
    /**
     * Used for non-SUCCESS runs and for successful runs whose name has no other success.
     */
    data class Single(val run: com.callenia.flomo.ui.chat.ToolRun) : ToolCardRender()
    data class Aggregated(
        val name: String,
        val runs: List<com.callenia.flomo.ui.chat.ToolRun>,
        /** Result of the last run in the group. */
        val latestResult: String,
        /** ms offset of each run from the start of the first run (sum of the preceding durations). */
        val offsetsMs: List<Long>,
    ) : ToolCardRender()
}
