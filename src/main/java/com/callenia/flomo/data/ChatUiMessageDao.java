/*
 * Stores the messages shown in the chat screen, keyed by session id: suspending reads, upserts and
 * deletes, plus a Flow over one session's messages.
 */
package com.callenia.flomo.data;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface ChatUiMessageDao {
    Object bySession(String sessionId, Continuation continuation);

    Flow bySessionFlow(String sessionId);

    Object clearSession(String sessionId, Continuation continuation);

    Object delete(String id, Continuation continuation);

    Object upsert(ChatUiMessageEntity chatUiMessageEntity, Continuation continuation);
}
