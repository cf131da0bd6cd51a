package com.callenia.flomo.ui.chat

/** A queued user message; [paused] marks it as held back. */
data class QueueMsg(val id: String, val text: String, val paused: Boolean = false)
