/*
 * Clears the stored unread state of the session with this id.
 */
package com.callenia.flomo.data

import android.content.Context

internal suspend fun chatRepositoryOpenSession(context: Context, id: String) { FlomoDatabase.get(context).chatSessionDao().clearUnread(id) }
