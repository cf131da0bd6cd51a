/*
 * Shows the WeChat iLink bot screen and chooses its content from the stored session token: with a
 * token it shows a bot-loop switch and a logout button, and without one it shows a QR login entry.
 * The login button starts a coroutine that runs IlinkLoginFlow. Each callback event writes the
 * remembered Compose state. A QR-ready event stores the URL and renders it with generateQr, status
 * events update the text, and a confirmation saves the token and starts IlinkBotLoop. The rendered
 * 640×640 bitmap can be long-pressed to save it to the gallery.
 */
package com.callenia.flomo.ui.screens

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.callenia.flomo.ilink.IlinkBotLoop
import com.callenia.flomo.ilink.IlinkSession
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.util.saveBitmapToGallery

import kotlinx.coroutines.launch

/**
 * 微信 iLink Bot 授权页。
 *
 * 流程：生成二维码 →（用户微信扫码并同意）→ 拿到 bot_token →
 *   持久化并启动 [IlinkBotLoop]，微信里发消息即触发 Agent。
 */
@Composable
fun IlinkScreen(sink: NavSink) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var qrUrl by remember { mutableStateOf<String?>(null) }
    // The initial status is worked out once from the token; later changes come only from the
    // assignments below, not from rereading the token.
    var status by remember { mutableStateOf(if (IlinkSession.token(ctx).isBlank()) "未登录" else "已登录") }
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var polling by remember { mutableStateOf(false) }

    ScreenScaffold(title = "微信 Bot", onBack = { sink.on(NavEvent.Back) }, horizontalPadding = 16.dp) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "状态：$status",
                fontSize = 13.sp
            )
            Spacer(Modifier.height(12.dp))

            // 已登录：Bot 循环开关与登出
            if (IlinkSession.token(ctx).isNotBlank()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Bot 循环", modifier = Modifier.weight(1f), fontSize = 15.sp)
                    // isRunning is read at composition time; after a toggle the switch shows the
                    // new value only because the status write triggers recomposition.
                    val takeover = com.callenia.flomo.ilink.IlinkBotLoop.isRunning()
                    Switch(checked = takeover, onCheckedChange = { on ->
                        if (on) com.callenia.flomo.ilink.IlinkBotLoop.start(ctx)
                        else com.callenia.flomo.ilink.IlinkBotLoop.stop()
                        status = if (on) "运行中" else "已停止"
                    })
                }
                Text(
                    "微信给本 Bot 发消息即触发 Agent：\n" +
                        "· \"记：内容 #标签\" → 存卡\n" +
                        "· \"搜：关键词\" → 检索\n" +
                        "· 直接发文本 → 智能处理（可下载/解析/追问）",
                    modifier = Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                TextButton(onClick = {
                    IlinkSession.logout(ctx)
                    com.callenia.flomo.ilink.IlinkBotLoop.stop()
                    status = "已登出"
                    qrUrl = null
                    qrBitmap = null
                }, content = { Text("登出并停止 Bot") })
                // Ends the Column lambda early, so a logged-in user never sees the login button or
                // the QR image below.
                return@Column
            }

            // 未登录：扫码授权入口
            Button(onClick = {
                if (polling) return@Button
                polling = true
                scope.launch {
                    // 接口地址取自 IlinkSession 的 baseurl 设置（未设时为默认域名）
                    com.callenia.flomo.ilink.IlinkLoginFlow(IlinkSession.baseUrl(ctx)) { ev ->
                        when (ev) {
                            is com.callenia.flomo.ilink.IlinkEvent.QrReady -> {
                                qrUrl = ev.url
                                qrBitmap = generateQr(ev.url)
                            }
                            is com.callenia.flomo.ilink.IlinkEvent.Status -> {
                                // A status beginning with "已扫" is skipped when the current status
                                // already begins with it, so repeated scan updates keep the first
                                // scan message. Every other text replaces the status.
                                if (!ev.text.startsWith("已扫") || !status.startsWith("已扫")) status = ev.text
                            }
                            is com.callenia.flomo.ilink.IlinkEvent.Confirmed -> {
                                // The token and base URL are persisted before the bot loop is
                                // started, and the loop then starts without a separate switch
                                // toggle.
                                com.callenia.flomo.ilink.IlinkSession.saveToken(ctx, ev.botToken, ev.baseUrl)
                                status = "已授权 ✓ Bot 就绪"
                                // 授权成功后直接启动 Bot 循环
                                com.callenia.flomo.ilink.IlinkBotLoop.start(ctx)
                                polling = false
                            }
                            is com.callenia.flomo.ilink.IlinkEvent.Expired -> {
                                status = "二维码过期，请重新获取"
                                polling = false
                            }
                            is com.callenia.flomo.ilink.IlinkEvent.Failed -> {
                                status = ev.message
                                polling = false
                            }
                        }
                    }
                    // Runs when IlinkLoginFlow returns, so polling ends false whichever event or
                    // exception path finished the flow normally.
                    polling = false
                }
            }, content = { Text("获取二维码授权") })

            // The image is drawn only when a bitmap exists; if generateQr returned null, qrUrl is
            // set but nothing is drawn.
            qrBitmap?.let { bmp ->
                Spacer(Modifier.height(14.dp))
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surface,
                    content = {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "iLink 登录码",
                            modifier = Modifier
                                .size(240.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .combinedClickable(
                                    onClick = {},
                                    onLongClick = { saveBitmapToGallery(ctx, bmp) }
                                )
                        )
                    }
                )
                Text(
                    "长按保存到相册（跨设备扫码）",
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }
    }
}
