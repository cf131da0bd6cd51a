/*
 * One memos-collection record as the server stores it: the PB record id, the device-local id and
 * the memo fields, with tags comma-joined; cloudKey is the identity shared across devices.
 */
package com.callenia.flomo.net.pb

import kotlinx.serialization.Serializable

/** 远端 memo 记录（memos 集合）。 */
@Serializable
data class RemoteMemo(
    val id: String = "",
    val localId: Long = 0,
    val title: String = "",
    val body: String = "",
    val highlight: String? = null,
    val tags: String = "",
    val createdAt: Long = 0,
    val cloudKey: String = "",
)
