package com.callenia.flomo.agent.core

/** The currently selected agent core and, for non-local cores, its endpoint. */
data class ActiveCore(
    val type: AgentCoreType = AgentCoreType.LOCAL,
    val endpointId: String = ""
)
