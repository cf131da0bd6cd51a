/*
 * Builds the agent pairing screen for the capability server: it reads a JSON pairing payload from
 * CapabilityServer, encodes that payload's string form as a QR bitmap, and shows the endpoint, a
 * card holding the code, JSON-RPC usage text and a token reset control. Four remembered states tie
 * it together: payload and bitmap are written only by the local refresh function, running follows
 * the switch, and fullscreen toggles an overlay. On first composition the server is started if it
 * was already running, and then the code is built. generateQr and util's saveBitmapToGallery are
 * standalone helpers that return null or false instead of throwing.
 */
package com.callenia.flomo.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.callenia.flomo.capability.CapabilityServer
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.util.saveBitmapToGallery
import com.callenia.flomo.ui.theme.brandGreen
import org.json.JSONObject

/** 能力服务 + Agent 配对（二维码）+ JSON-RPC 接入说明。 */
@Composable
fun QrScreen(sink: NavSink) {
    val context = LocalContext.current
    val payload = remember { mutableStateOf<JSONObject?>(null) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Read once when first composed; after that, only the switch changes it.
    val running = remember { mutableStateOf(CapabilityServer.isRunning()) }
    val fullscreen = remember { mutableStateOf(false) }

    // The bitmap is derived from the payload just read, so a null payload also leaves a null
    // bitmap, which shows the placeholder text instead of a code.
    fun refresh() {
        payload.value = CapabilityServer.pairingPayload(context)
        bitmap.value = payload.value?.toString()?.let { generateQr(it) }
    }
    // Keyed on Unit, so this runs once per entry into composition. start is called before refresh,
    // so the payload is read only after the server was asked to start.
    LaunchedEffect(Unit) {
        if (running.value) CapabilityServer.start(context)
        refresh()
    }
    ScreenScaffold(
        title = "Agent 配对", onBack = { sink.on(NavEvent.Back) },
        scrollable = false, horizontalPadding = 0.dp,
        action = {
            IconButton(onClick = { fullscreen.value = true },
                modifier = Modifier.size(44.dp)) { Icon(Icons.Filled.Fullscreen, "全屏") }
        },
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The endpoint line is assembled from the payload's ip and port fields. optString and
            // optInt yield an empty string and 0 when a field is missing, so only a null payload
            // shows the not-started label.
            Column(Modifier.weight(1f)) {
                Text("能力服务", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(
                    payload.value?.let { "http://${it.optString("ip")}:${it.optInt("port")}/rpc" } ?: "未启动",
                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only the server is started or stopped here; the payload is not refreshed, so the
            // endpoint text keeps its last value.
            Switch(checked = running.value, onCheckedChange = {
                running.value = it
                if (it) CapabilityServer.start(context) else CapabilityServer.stop()
            })
        }

        // 二维码卡片（长按保存，点右上角全屏）
        Box(Modifier.fillMaxWidth().padding(18.dp), contentAlignment = Alignment.Center) {
            Surface(shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp) {
                Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Captured locally so the long-press handler saves exactly the bitmap being
                    // drawn. onClick is a no-op because only the long press acts.
                    val bm = bitmap.value
                    if (bm == null) Text("生成中…", fontSize = 14.sp)
                    else Image(bm.asImageBitmap(), contentDescription = "配对二维码",
                        modifier = Modifier.size(260.dp).clip(RoundedCornerShape(8.dp))
                            .combinedClickable(onClick = {},
                                onLongClick = {
                                    val ok = saveBitmapToGallery(context, bm)
                                    Toast.makeText(context,
                                        if (ok) "已保存到相册，可在相册中扫码" else "保存失败",
                                        Toast.LENGTH_SHORT).show()
                                }),
                        contentScale = ContentScale.Fit)
                    Spacer(Modifier.height(12.dp))
                    Text("长按保存到相册 · 点右上角全屏",
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    payload.value?.let {
                        Spacer(Modifier.height(6.dp))
                        // Only the last six characters of the token are shown: a token ending in
                        // 123456 displays as ...123456. A token shorter than six characters is
                        // shown whole.
                        Text("token: ...${it.optString("token").takeLast(6)}  IP: ${it.optString("ip")}",
                            fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        // JSON-RPC 接入说明
        Column(Modifier.padding(horizontal = 18.dp)) {
            Text("Agent 接入（JSON-RPC 2.0）", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "1. 扫二维码拿 {ip, port, token}\n" +
                "2. POST http://<ip>:8765/rpc\n" +
                "   Authorization: Bearer <token>\n" +
                "   {\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"capability.list\"}\n" +
                "3. memo.create / memo.search / stats.summary … 全部能力可调",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 18.sp,
            )
        }
        // Takes the leftover height of the content column, which pushes the reset row to the
        // bottom.
        Spacer(Modifier.weight(1f))

        Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Refresh, "刷新", modifier = Modifier.size(16.dp), tint = brandGreen)
            Spacer(Modifier.width(8.dp))
            // rotateToken must run before refresh; in the reverse order, the new code would still
            // carry the old token.
            Text("重置配对 token",
                color = brandGreen, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).combinedClickable(onClick = {
                    CapabilityServer.rotateToken(context); refresh()
                    Toast.makeText(context, "token 已重置，旧二维码作废", Toast.LENGTH_SHORT).show()
                }).padding(vertical = 6.dp))
        }
    }

    // 全屏二维码
    if (fullscreen.value) {
        // Composed after the scaffold in the same function, so it covers the whole screen while
        // fullscreen is true. The white background keeps the code readable.
        Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
            val bm = bitmap.value
            if (bm != null) {
                Image(bm.asImageBitmap(), contentDescription = "全屏二维码",
                    modifier = Modifier.fillMaxSize().padding(24.dp)
                        .combinedClickable(onClick = {}, onLongClick = { saveBitmapToGallery(context, bm) }))
            }
            // Only this hint closes the overlay, because tapping the image does nothing.
            Text("点击空白处返回",
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp)
                    .combinedClickable(onClick = { fullscreen.value = false }),
                color = Color.Gray, fontSize = 12.sp)
        }
    }
}

/**
 * Asks ZXing for a 640 by 640 QR matrix with UTF-8 text and a one-module margin. It then copies
 * each cell into the bitmap as black or white. Any failure, including an encoding error, returns
 * null.
 */
fun generateQr(content: String): Bitmap? = try {
    val matrix = QRCodeWriter().encode(
        content, BarcodeFormat.QR_CODE, 640, 640,
        mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1),
    )
    // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
    val bmp = Bitmap.createBitmap(640, 640, Bitmap.Config.RGB_565)
    // 640 times 640 gives 409,600 setPixel calls, one per cell.
    for (x in 0 until 640) for (y in 0 until 640) {
        bmp.setPixel(x, y, if (matrix[x, y]) Color.Black.toArgb() else Color.White.toArgb())
    }
    bmp
} catch (_: Throwable) { null }
