/*
 * Delete callback bound to one memo: it asks MemoRepo to delete that memo, then shows a short
 * confirmation toast on the given context.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import android.widget.Toast

import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo

internal class DeleteMemoAction(
    private val repo: MemoRepo,
    private val memo: Memo,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        repo.delete(memo)
        Toast.makeText(context, "已移入回收站", Toast.LENGTH_SHORT).show()
    }
}
