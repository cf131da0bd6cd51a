/*
 * Stores chat messages keyed by session id as suspending calls: insert one message, read or count
 * a session's messages, or clear the whole session.
 */
package com.callenia.flomo.data;

import kotlin.coroutines.Continuation;

public interface ChatMessageDao {
    Object bySession(String sessionId, Continuation continuation);

    Object clearSession(String sessionId, Continuation continuation);

    Object count(String sessionId, Continuation continuation);

    Object insert(ChatMessageEntity chatMessageEntity, Continuation continuation);
}
