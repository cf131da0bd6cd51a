/*
 * Turns an ordered list of tool runs into cards. Every successful run of a name merges into the
 * card at that name's first success. A used flag per index puts each run in exactly one card.
 */
package com.callenia.flomo.ui.chat

fun groupToolRuns(tools: List<com.callenia.flomo.ui.chat.ToolRun>): List<com.callenia.flomo.ui.chat.ToolCardRender> {
    val out = mutableListOf<com.callenia.flomo.ui.chat.ToolCardRender>()
    val used = BooleanArray(tools.size)
    for (i in tools.indices) {
        if (used[i]) continue
        val head = tools[i]
        // Collect all later, not yet used runs with the same name and SUCCESS status.
        if (head.status != com.callenia.flomo.ui.chat.ToolStatus.SUCCESS) {
            // Runs that did not succeed are never merged and keep their place in the order.
            out += com.callenia.flomo.ui.chat.ToolCardRender.Single(head); used[i] = true; continue
        }
        val batch = mutableListOf(head)
        used[i] = true
        // Scans the whole remainder, not just neighbours, so matches with other runs between them
        // still merge.
        for (j in i + 1 until tools.size) {
            if (used[j]) continue
            if (tools[j].name == head.name && tools[j].status == com.callenia.flomo.ui.chat.ToolStatus.SUCCESS) {
                batch += tools[j]; used[j] = true
            }
        }
        if (batch.size >= 2) {
            // For example, durations 100, 250 and 40 fold to 0, 100, 350 and 390. Dropping the
            // last value leaves one offset per run: 0, 100 and 350.
            val offsets = batch.runningFold(0L) { acc, r -> acc + r.durationMs }.dropLast(1)
            out += com.callenia.flomo.ui.chat.ToolCardRender.Aggregated(head.name, batch, batch.last().result, offsets)
        } else {
            // A success with no later match stays a plain card.
            out += com.callenia.flomo.ui.chat.ToolCardRender.Single(head)
        }
    }
    return out
}
