/*
 * The kind of a streamed fragment a provider hands to onDelta: reasoning or answer text.
 */
package com.callenia.flomo.agent.core

/** 流式增量类型：思考片段 / 正文片段。 */
enum class DeltaKind { THOUGHT, TEXT }
