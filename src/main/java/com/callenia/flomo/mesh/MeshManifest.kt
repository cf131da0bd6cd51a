package com.callenia.flomo.mesh

import kotlinx.serialization.Serializable

/** 设备的 memo 清单：设备名 + 各 memo 条目。 */
@Serializable
data class MeshManifest(
    val device: String,
    val memos: List<MeshMemoManifestItem>,
)
