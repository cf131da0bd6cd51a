package com.callenia.flomo.ui.screens.settings

/** 模型预设的种子（名称/接口/baseUrl）。 */
data class PresetSeed(val name: String, val kind: String, val baseUrl: String)
