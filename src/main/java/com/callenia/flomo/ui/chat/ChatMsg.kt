/*
 * Holds one chat message, from the user or not, as an immutable value with optional reasoning,
 * tool, attachment, artifact and ask-option lists.
 */
package com.callenia.flomo.ui.chat

/**
 * Only id and isUser are required; time defaults to construction time, and copy() keeps it
 * unchanged.
 */
data class ChatMsg(
    val id: String,
    val isUser: Boolean,
    val text: String = "",
    val time: Long = System.currentTimeMillis(),
    val reasoning: String = "",
    val reasoningStreaming: Boolean = false,
    val thinkSeconds: Int = 0,
    val thinkStartMs: Long = 0,
    val streaming: Boolean = false,
    val thinking: Boolean = false,
    val tools: List<ToolRun> = emptyList(),
    val quote: Pair<String, String>? = null,
    val attachments: List<String> = emptyList(),
    val artifacts: List<Artifact> = emptyList(),
    val askOptions: List<String> = emptyList(),      // 提问选项
    val needAuth: String = "",
    val resolved: String = "",
)
