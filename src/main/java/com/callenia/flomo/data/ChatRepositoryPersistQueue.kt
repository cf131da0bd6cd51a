/*
 * Inserts or updates one queued message row, and runCatching swallows database errors.
 */
package com.callenia.flomo.data

import android.content.Context

internal suspend fun persistQueue(context: Context, entity: ChatQueueEntity) { runCatching { FlomoDatabase.get(context).chatQueueDao().upsert(entity) } }
