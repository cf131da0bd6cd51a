/*
 * Sealed set of settings sub-screens; edit states carry the target id and whether it is new.
 */
package com.callenia.flomo.ui.screens.settings

/** 二级视图状态：列表、编辑模型服务商、编辑 MCP、MCP 列表。 */
internal sealed interface ProvView {
    data object List : ProvView
    data class EditProvider(val id: String, val isNew: Boolean, val seed: PresetSeed? = null) : ProvView
    data class EditMcp(val id: String, val isNew: Boolean) : ProvView
    data object Mcp : ProvView // MCP 列表页
}
