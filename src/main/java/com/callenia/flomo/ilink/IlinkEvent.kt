/*
 * The progress events of the iLink QR login that IlinkLoginFlow emits and IlinkScreen shows:
 * a status line, the QR URL to render, the confirmed bot token with its API base, expiry, failure.
 */
package com.callenia.flomo.ilink

/** 扫码登录流程事件。 */
sealed class IlinkEvent {
    data class Status(val text: String) : IlinkEvent()
    data class QrReady(val url: String) : IlinkEvent()
    data class Confirmed(val botToken: String, val baseUrl: String) : IlinkEvent()
    object Expired : IlinkEvent()
    data class Failed(val message: String) : IlinkEvent()
}
