/*
 * Holds whether a message starts or ends its group, and its time label.
 */
package com.callenia.flomo.ui.chat

internal data class MsgGroupMeta(
    val isStart: Boolean,
    val isEnd: Boolean,
    val timeLabel: String,
)
