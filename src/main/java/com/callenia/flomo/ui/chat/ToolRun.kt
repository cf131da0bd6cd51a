package com.callenia.flomo.ui.chat

/** One tool invocation. */
data class ToolRun(
    val id: String,
    val name: String,
    val status: ToolStatus,
    val argsJson: String,
    val result: String = "",
    val durationMs: Long = 0,
)
