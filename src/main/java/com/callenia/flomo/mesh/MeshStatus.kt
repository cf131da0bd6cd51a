/*
 * Pairs an engine label, defaulting to IDLE, and a message with a MeshState snapshot.
 */
package com.callenia.flomo.mesh

data class MeshStatus(
    val engine: String = "IDLE",
    val message: String = "",
    val state: MeshState = MeshState()
)
