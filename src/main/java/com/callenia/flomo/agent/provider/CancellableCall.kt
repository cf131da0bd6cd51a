/*
 * Ties a blocking read on an OkHttp call to coroutine cancellation, so cancelling the caller also
 * cancels the call.
 */
package com.callenia.flomo.agent.provider

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call

/**
 * 在拿到 OkHttp [Call] 后执行对 body 的阻塞读取，并把结构化取消接到 [Call.cancel] 上——取消就 fail-fast
 * 解阻塞读取线程，而不是让它白耗网络直到读完才察觉已取消
 */
internal suspend fun <T> Call.useUntilCancelled(read: (Call) -> T): T = coroutineScope {
    // Starting undispatched puts the watcher into awaitCancellation before read blocks; its catch
    // cancels the call, then rethrows.
    val readJob = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } catch (cancel: Throwable) {
            this@useUntilCancelled.cancel()
            throw cancel
        }
    }
    try {
        read(this@useUntilCancelled)
    } finally {
        readJob.cancel()
    }
}
