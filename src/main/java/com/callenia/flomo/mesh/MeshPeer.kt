/*
 * Plain peer record with virtual IP, latency, direct flag and cost; it is not serializable.
 */
package com.callenia.flomo.mesh

data class MeshPeer(
    val name: String,
    val virtualIp: String,
    val latencyMs: Double,
    val direct: Boolean,
    val cost: Int
)
