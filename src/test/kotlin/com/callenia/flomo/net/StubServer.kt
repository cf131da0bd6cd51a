/*
 * Test helper: starts the stand-in sync server (stubs/pbstub/PbStub.java, run by the JDK's
 * source launcher) on a free loopback port with one superuser, and stops it.
 */
package com.callenia.flomo.net

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

class StubServer(vararg superusers: String = arrayOf("admin@flomo.test:admin-pass-1")) : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    private val dir = Files.createTempDirectory("pbstub").toFile()
    private val proc: Process

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val src = File(System.getProperty("user.dir"), "stubs/pbstub/PbStub.java").path
        proc = ProcessBuilder(listOf(java, src, port.toString(), dir.path) + superusers).redirectErrorStream(true).start()
        val line = proc.inputStream.bufferedReader().readLine()
        check(line?.startsWith("READY") == true) { "stub did not start: $line" }
        Thread { runCatching { proc.inputStream.copyTo(System.out) } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        proc.destroy()
        proc.waitFor()
        dir.deleteRecursively()
    }
}
