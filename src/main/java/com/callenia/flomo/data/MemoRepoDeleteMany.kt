/*
 * Soft-deletes all given memos in one DAO call, then notifies the widget.
 */
package com.callenia.flomo.data

/** 批量软删除（只有一次 notifyWidget） */
suspend fun MemoRepo.deleteMany(ids: List<Int>) {
    if (ids.isNotEmpty()) dao.softDeleteMany(ids, System.currentTimeMillis())
    notifyWidget()
}
