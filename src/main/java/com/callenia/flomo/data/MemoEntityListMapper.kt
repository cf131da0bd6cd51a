package com.callenia.flomo.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Flow<List<MemoEntity>> → Flow<List<Memo>> 映射 */
fun Flow<List<MemoEntity>>.toMemos(): Flow<List<Memo>> =
    map { list -> list.map { it.toMemo() } }
