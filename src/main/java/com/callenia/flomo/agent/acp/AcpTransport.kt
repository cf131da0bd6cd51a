/*
 * Moves messages through a suspending receive, a send that may throw IOException, and close.
 */
package com.callenia.flomo.agent.acp

import java.io.IOException

interface AcpTransport {
    fun close()

    suspend fun receive(): String

    @Throws(IOException::class)
    fun send(message: String)
}
