/*
 * Wraps a NavSink as a reusable (Memo) -> Unit callback that emits OpenDetail for the given memo.
 */
package com.callenia.flomo.ui.screens

import com.callenia.flomo.data.Memo
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink

internal class MemoOpenAction(private val sink: NavSink) : (Memo) -> Unit {
    override fun invoke(memo: Memo) {
        sink.on(NavEvent.OpenDetail(memo))
    }
}
