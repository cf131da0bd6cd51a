/*
 * Test helper: starts the stand-in ACP agent (stubs/acp-agent/agent.mjs, Node) on loopback, its
 * WebSocket and dsh web routes on the given ports (0 = any), and stops it. The stdio form is a
 * command line for an endpoint. Installs the stand-in's npm packages on first use.
 */
package com.callenia.flomo.agent.acp

import java.io.File

class AcpStub(wsPort: Int = 0, webPort: Int = 0) : AutoCloseable {
    private val proc: Process
    val wsPort: Int
    val webPort: Int

    init {
        ensureDeps()
        proc = ProcessBuilder("node", script.path, "--ws-port", "$wsPort", "--web-port", "$webPort", "--token", "test")
            .redirectErrorStream(true).start()
        val line = proc.inputStream.bufferedReader().readLine()
        check(line?.startsWith("READY") == true) { "ACP stand-in did not start: $line" }
        val (a, b) = line!!.removePrefix("READY ").trim().split(" ").map { it.toInt() }
        this.wsPort = a; this.webPort = b
    }

    val wsUrl get() = "ws://127.0.0.1:$wsPort/?token=test"

    override fun close() { proc.destroy(); proc.waitFor() }

    companion object {
        private val dir = File("stubs/acp-agent").absoluteFile
        private val script = File(dir, "agent.mjs")
        /** The endpoint command that runs the stand-in over stdio. */
        val stdioCommand get() = "node ${script.path} --stdio".also { ensureDeps() }

        @Synchronized fun ensureDeps() {
            if (File(dir, "node_modules/@agentclientprotocol/sdk").exists()) return
            val p = ProcessBuilder("npm", "install", "--no-audit", "--no-fund").directory(dir).inheritIO().start()
            check(p.waitFor() == 0) { "npm install failed in $dir" }
        }
    }
}
