/*
 * The state of one tool run in a chat message: running, finished or failed. Stored by name.
 */
package com.callenia.flomo.ui.chat

/** 工具执行状态。 */
enum class ToolStatus { RUNNING, SUCCESS, ERROR }
