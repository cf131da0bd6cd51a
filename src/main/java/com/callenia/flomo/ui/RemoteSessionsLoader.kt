/*
 * Coroutine body that awaits listRemoteSessions, publishes the result to remoteList and only
 * afterwards turns loading off, so the flag never drops before the new list is set.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.ChatRepository

import kotlinx.coroutines.CoroutineScope

// Loads the remote sessions into the list, then clears the loading flag.
internal class RemoteSessionsLoader(
    private val remoteList: MutableState<List<ChatRepository.RemoteSession>>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = ChatRepository.listRemoteSessions()
        // A null result shows up as an empty list rather than leaving the previous entries in
        // place.
        remoteList.value = result ?: emptyList()
        loading.value = false
    }
}
