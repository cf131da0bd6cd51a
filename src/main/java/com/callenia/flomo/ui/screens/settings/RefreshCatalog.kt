/*
 * Refreshes the model catalog, stores the reloaded catalog in caller state on success, reports the
 * counts or the error in a tip, then clears the refreshing flag.
 */
package com.callenia.flomo.ui.screens.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.callenia.flomo.agent.provider.ModelCatalog
import com.callenia.flomo.ui.components.TopTip

internal suspend fun <T> refreshCatalog(context: Context, catalog: MutableState<T>, refreshing: MutableState<Boolean>) {
    val result = ModelCatalog.refresh(context)
    if (result.isSuccess) {
        // first: number of providers, second: number of models
        val detail = result.getOrThrow()
        val p = detail.first
        val m = detail.second
        @Suppress("UNCHECKED_CAST")
        catalog.value = ModelCatalog.load(context) as T
        TopTip.show("模型库已更新：$p 家 / $m 模型")
    }
    result.exceptionOrNull()?.let { TopTip.show("更新失败：${it.message?.take(40)}", false) }
    refreshing.value = false
}
