/*
 * Serializable pull reply carrying the sending device name and its full memos.
 */
package com.callenia.flomo.mesh

import kotlinx.serialization.Serializable

@Serializable data class MeshPullResponse(val device: String, val memos: List<MeshMemoFull>)
