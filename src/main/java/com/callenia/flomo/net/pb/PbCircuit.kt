/*
 * Counts failed calls and shuts callers out for a cool-down once failures pile up. Callers ask
 * allow() before a request and then report onSuccess() or onFailure(), all under one Mutex. Open
 * lasts openMs from openedAt, then HalfOpen lets one probe through, and that probe's outcome leads
 * to Ready or back to Open.
 */
package com.callenia.flomo.net.pb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 简单熔断状态机：连续 [threshold] 次失败 → Open [openMs]，到点 HalfOpen 探测一次。 */
class PbCircuit(
    private val threshold: Int = 5,
    private val openMs: Long = 30_000,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow<PbState>(PbState.Idle)
    val state: StateFlow<PbState> = _state
    private var failures = 0
    private var openedAt = 0L
    private var probeInFlight = false

    suspend fun allow(): Boolean = mutex.withLock {
        transitionFromOpen()
        when (_state.value) {
            PbState.Open -> false
            PbState.HalfOpen -> {
                // Example: two callers in HalfOpen. The first gets true and sets the flag, and the
                // second gets false until onSuccess or onFailure clears it.
                if (probeInFlight) false else { probeInFlight = true; true } // 只放行一个探测
            }
            else -> true
        }
    }

    suspend fun onSuccess() = mutex.withLock {
        failures = 0
        probeInFlight = false
        if (_state.value != PbState.Closed) _state.value = PbState.Ready
    }

    suspend fun onFailure() = mutex.withLock {
        // In Closed, failures are not counted and cannot open the circuit.
        if (_state.value == PbState.Closed) return@withLock
        failures++
        probeInFlight = false
        if (_state.value == PbState.HalfOpen || failures >= threshold) {
            _state.value = PbState.Open
            openedAt = now()
        }
    }

    private fun transitionFromOpen() {
        if (_state.value == PbState.Open && now() - openedAt >= openMs) {
            _state.value = PbState.HalfOpen
        }
    }
}
