/*
 * Suspends while ChatStore clears the conversation stored under the "main" key.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import com.callenia.flomo.data.ChatStore

private suspend fun clearMainChat(context: Context) {
    ChatStore.clear(context, "main")
}
