/*
 * Holds one agent endpoint's settings, which convert to an AcpEndpoint; a default id takes the
 * first eight characters of a random UUID.
 */
package com.callenia.flomo.agent.core

import com.callenia.flomo.agent.acp.AcpEndpoint
import java.util.UUID

/** An agent endpoint. */
data class AgentEndpoint(
    val id: String = "ep_${UUID.randomUUID().toString().take(8)}",
    val name: String = "",
    val url: String = "",
    val command: String = "",
    val source: String = "manual",
    val meshNodeIp: String = "",
    val agentType: String = "dsh"
) {
    /**
     * Maps name to label and passes url, command and agentType; id, source and meshNodeIp are
     * dropped.
     */
    fun toAcpEndpoint() = AcpEndpoint(
        label = name, url = url, command = command, agentType = agentType
    )

    /** The name, or when blank the URL without its scheme, cut to 24 characters. */
    val displayLabel: String
        get() = name.ifBlank { url.substringAfter("://").take(24) }
}
