/*
 * States of the client-side circuit breaker (PbCircuit) and of the realtime connection (PbRealtime).
 */
package com.callenia.flomo.net.pb

/** 熔断状态。 */
enum class PbState { Idle, Ready, Open, HalfOpen, Closed }

/** 实时连接状态。 */
enum class PbRealtimeState { Idle, Connecting, Subscribed, Retrying, Stopped }
