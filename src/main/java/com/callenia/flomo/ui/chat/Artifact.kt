/*
 * One artifact a turn produced (a file or code block with a kind, a name and its content).
 */
package com.callenia.flomo.ui.chat

/** 任务产物。 */
data class Artifact(val kind: String, val name: String, val content: String)
