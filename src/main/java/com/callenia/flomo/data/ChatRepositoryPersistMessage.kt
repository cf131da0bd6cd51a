/*
 * Inserts or updates one chat message row and silently ignores any database failure.
 */
package com.callenia.flomo.data

import android.content.Context

internal suspend fun persistMessage(context: Context, entity: ChatUiMessageEntity) { runCatching { FlomoDatabase.get(context).chatUiMessageDao().upsert(entity) } }
