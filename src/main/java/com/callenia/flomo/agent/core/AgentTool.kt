/*
 * Describes a tool by name, description and JSON schema, and runs it as a suspending call on JSON
 * arguments.
 */
package com.callenia.flomo.agent.core

import org.json.JSONObject

interface AgentTool {
    suspend fun execute(arguments: JSONObject): Any?

    val description: String

    val name: String

    val schema: JSONObject
}
