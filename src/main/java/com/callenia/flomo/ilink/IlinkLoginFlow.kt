/*
 * Runs a QR-code login: fetches a login code on the IO dispatcher, hands its URL to the caller to
 * render, then polls the status every 1.5 seconds. All progress goes out through onEvent, and the
 * function returns normally only after emitting Failed, Confirmed or Expired.
 */
package com.callenia.flomo.ilink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Kotlin 端的扫码登录流程（二维码图片交给 UI 自己渲染，其它状态流转都在这）。
 *
 * 流程：fetchLoginQr → 把 qr.url 交给 [onEvent(QrReady)] 让 UI 生成图片 →
 * loop pollLoginStatus (1.5s) 直到 confirmed / expired
 */
suspend fun IlinkLoginFlow(base: String = "https://ilinkai.weixin.qq.com", onEvent: (IlinkEvent) -> Unit) {
    onEvent(IlinkEvent.Status("获取登录码…"))
    val qrResult = withContext(Dispatchers.IO) {
        runCatching { IlinkClient.fetchLoginQr(base) }
    }
    val qr = qrResult.getOrNull() ?: run {
        onEvent(IlinkEvent.Failed("取码失败：" + qrResult.exceptionOrNull()?.message?.take(80)))
        return
    }
    onEvent(IlinkEvent.QrReady(qr.url))
    onEvent(IlinkEvent.Status("待扫码（用装了 ClawBot 能力的微信扫）"))

    while (true) {
        val s = withContext(Dispatchers.IO) {
            // A thrown poll becomes a "network-error" status, which falls to the else branch, so a
            // passing network fault keeps polling instead of ending the login.
            runCatching { IlinkClient.pollLoginStatus(qr.qrcode, base) }.getOrNull()
                ?: IlinkClient.LoginStatus(status = "network-error")
        }
        when (s.status) {
            "confirmed" -> { onEvent(IlinkEvent.Confirmed(s.botToken, s.baseUrl)); return }
            "expired"   -> { onEvent(IlinkEvent.Expired); return }
            "wait"      -> { /* keep waiting */ }
            "scaned"    -> onEvent(IlinkEvent.Status("已扫码，待确认"))
            else        -> { /* network-error, keep waiting */ }
        }
        delay(1500)
    }
}
