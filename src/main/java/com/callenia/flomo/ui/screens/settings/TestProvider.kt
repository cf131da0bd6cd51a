/*
 * Runs a connection test for a profile and writes the result into Compose state, clearing
 * isTesting first. It then records the success flag and latency under the profile id.
 */
package com.callenia.flomo.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callenia.flomo.data.ProviderConfig

/**
 * 测试连接：结束 [isTesting]，写入 [testResult]，并记录测试结果与延迟。
 */
internal suspend fun testProvider(
    config: ProviderConfig,
    profile: ProviderConfig.ProviderProfile,
    context: Context,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<ProviderConfig.TestResult?>
) {
    val r = config.testConnection(profile)
    isTesting.value = false
    testResult.value = r
    config.recordTest(context, profile.id, r.ok, r.latencyMs)
}
