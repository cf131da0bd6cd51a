/*
 * Snapshot of parsed peers, routes and stats, kept with the raw texts they came from.
 */
package com.callenia.flomo.mesh

data class MeshState(
    val peers: List<MeshPeer> = emptyList(),
    val routes: List<MeshRoute> = emptyList(),
    val stats: MeshStats? = null,
    val rawPeers: String = "",
    val rawRoutes: String = "",
    val rawStats: String = ""
)
