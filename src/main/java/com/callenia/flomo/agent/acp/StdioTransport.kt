/*
 * Starts the agent as a child process as soon as the transport is built, and exchanges
 * newline-delimited messages over its stdin and stdout. Its stderr is discarded, so a log that
 * nobody reads cannot fill the pipe and stall the agent.
 */
package com.callenia.flomo.agent.acp

import java.io.EOFException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** stdio 传输：启动子进程，经 stdin/stdout 通信。 */
class StdioTransport(command: String, cwd: String) : AcpTransport {
    /**
     * The command is split on whitespace with no quoting, so no argument can contain a space. A
     * blank cwd keeps the parent's directory.
     */
    val process = ProcessBuilder(command.trim().split(Regex("\\s+"))).apply {
        if (cwd.isNotBlank()) directory(File(cwd))
        redirectError(ProcessBuilder.Redirect.to(File("/dev/null")))
    }.start()
    val reader = process.inputStream.bufferedReader(Charsets.UTF_8)
    val writer = process.outputStream.bufferedWriter(Charsets.UTF_8)

    override fun send(message: String) {
        // Locking on writer keeps concurrent sends from interleaving their lines.
        synchronized(writer) { writer.write(message); writer.newLine(); writer.flush() }
    }

    override suspend fun receive(): String = withContext(Dispatchers.IO) {
        // A null from readLine means stdout has closed.
        reader.readLine() ?: throw EOFException("ACP agent 进程已退出")
    }

    override fun close() { runCatching { process.destroy() } }
}
