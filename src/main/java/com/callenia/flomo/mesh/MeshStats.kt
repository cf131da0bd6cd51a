/*
 * Holds received and sent byte totals, a peer count and raw text, each with a default.
 */
package com.callenia.flomo.mesh

data class MeshStats(
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val peerCount: Int = 0,
    val raw: String = ""
)
