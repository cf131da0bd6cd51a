/*
 * Looks up a memo by integer id on the main thread's coroutine scope and, only when one is found,
 * sends a navigation event to open its detail view.
 */
package com.callenia.flomo.ui.chat

import android.content.Context
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class OpenMemoHandler(
    private val context: Context,
    private val sink: NavSink
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        MainScope().launch {
            MemoRepo.get(context).byId(id)?.let { sink.on(NavEvent.OpenDetail(it)) }
        }
    }
}
