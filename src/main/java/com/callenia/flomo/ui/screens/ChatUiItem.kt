/*
 * One row of the agent chat list: who speaks (user, assistant, a thinking placeholder or a tool
 * call) and what the row shows. Text and the tool result are filled in while a reply streams.
 */
package com.callenia.flomo.ui.screens

/** 对话列表的一行。toolOk：null=运行中，true=完成，false=失败。 */
data class ChatUiItem(
    val role: Role,
    var text: String = "",
    val isThinking: Boolean = false,
    val toolName: String? = null,
    val toolCallId: String = "",
    var toolResult: String? = null,
    var toolOk: Boolean? = null,
) {
    enum class Role { USER, ASSISTANT, THINKING, TOOL }
}
