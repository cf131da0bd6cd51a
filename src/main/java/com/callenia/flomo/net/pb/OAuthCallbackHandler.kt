/*
 * Hands the code, state and error from an OAuth redirect to one waiting callback, then clears it,
 * so repeat deliveries do nothing.
 */
package com.callenia.flomo.net.pb

/** OAuth 回跳中转：把 code/state/error 交给等待中的回调，交付一次后清空。*/
object OAuthCallbackHandler {
    @JvmField
    var pending: ((code: String, state: String, error: String) -> Unit)? = null
    fun deliver(code: String, state: String, error: String) {
        pending?.invoke(code, state, error)
        pending = null
    }
}
