/*
 * Starts the stand-in model server (stubs/llm-stub.js) on a free loopback port for one test class
 * and stops it afterwards.
 */
package com.callenia.flomo.agent

import com.callenia.flomo.agent.core.AgentConfig
import java.io.File

class LlmStub : AutoCloseable {
    private val proc: Process = ProcessBuilder("node", File("stubs/llm-stub.js").absolutePath, "0")
        .redirectErrorStream(true).start()
    val port: Int = proc.inputStream.bufferedReader().readLine()!!.removePrefix("LISTENING ").trim().toInt()
    val base = "http://127.0.0.1:$port"

    fun openai(model: String = "stub-chat") = AgentConfig(provider = "openai", baseUrl = "$base/v1", apiKey = "k-test", model = model)
    fun anthropic(model: String = "stub-chat") = AgentConfig(provider = "anthropic", baseUrl = base, apiKey = "k-test", model = model)

    override fun close() { proc.destroy() }
}
