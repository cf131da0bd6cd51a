/*
 * Moves messages through a suspending receive, a send that may throw IOException, and close.
 */
package com.callenia.flomo.agent.acp;

import java.io.IOException;

import kotlin.coroutines.Continuation;

public interface AcpTransport {
    void close();

    Object receive(Continuation continuation);

    void send(String message) throws IOException;
}
