/*
 * Saves a newly created chat session through ChatRepository's persistSession.
 */
package com.callenia.flomo.data

import com.callenia.flomo.ui.chat.ChatSession

internal suspend fun chatRepositoryNewChat(s: ChatSession) { ChatRepository.persistSession(s) }
