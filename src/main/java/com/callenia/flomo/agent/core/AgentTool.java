/*
 * Describes a tool by name, description and JSON schema, and runs it as a suspending call on JSON
 * arguments.
 */
package com.callenia.flomo.agent.core;

import kotlin.coroutines.Continuation;

import org.json.JSONObject;

public interface AgentTool {
    Object execute(JSONObject arguments, Continuation continuation);

    String getDescription();

    String getName();

    JSONObject getSchema();
}
