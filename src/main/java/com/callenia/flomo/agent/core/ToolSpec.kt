package com.callenia.flomo.agent.core

/**
 * 工具规格快照（名/描述/schema JSON）。
 */
data class ToolSpec(val name: String, val description: String, val schemaJson: String)
