/*
 * Fetches the online model list for a profile through the config and writes it into Compose state.
 * A failure shows a tip with the described reason and yields an empty list.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.ui.components.TopTip

/**
 * 拉取在线模型列表。
 * - 成功 → 更新 [onlineModels]
 * - 失败 → [TopTip.show] 提示失败原因，[onlineModels] 清空
 * 最后结束 [isFetching] 状态。
 */
internal suspend fun fetchOnlineModels(
    config: ProviderConfig,
    profile: ProviderConfig.ProviderProfile,
    onlineModels: MutableState<List<String>>,
    isFetching: MutableState<Boolean>
) {
    // Any exception becomes the empty-list fallback, so the lines below still run and always clear
    // isFetching.
    val models = runCatching { config.fetchModels(profile) }
        .getOrElse { e ->
            TopTip.show("拉取失败：${config.describeFailure(e)}", false)
            emptyList()
        }
    onlineModels.value = models
    isFetching.value = false
}
