/*
 * Probes all endpoints concurrently in the caller's scope and records each result in probeState by
 * endpoint id. invoke returns once every probe has finished.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState
import com.callenia.flomo.agent.core.AgentCoreManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// 测全部：并发探测所有条目，逐个回写结果（探测无结果记为 -2）
internal class AgentCoreProbeAll(
    private val probeState: MutableState<Map<String, Long>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val jobs: List<Deferred<Unit>> = AgentCoreManager.endpoints.value.map { ep ->
            scope.async {
                val ms = AgentCoreManager.probe(ep.url) ?: -2L
                // Builds a new map from the current value plus this entry, so a repeated id
                // replaces its older result.
                probeState.value = probeState.value + (ep.id to ms)
            }
        }
        jobs.forEach { it.await() }
    }
}
