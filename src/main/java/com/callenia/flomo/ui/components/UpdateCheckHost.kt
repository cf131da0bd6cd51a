/*
 * Checks once for a newer app release when the composable first runs, then shows an update dialog
 * that can download, verify and install the APK. The download runs on an IO coroutine and reports
 * progress through a callback and system notifications. It follows a progress convention where -1
 * means idle or failed, 0 to 100 is a percentage, and 101 means the file is downloaded and
 * verified. downloadApk, installApk and verifyApk all use the same file path,
 * updates/flomo_v<versionName>.apk under the external files directory. Install goes through a
 * FileProvider URI, or falls back to the unknown-sources settings page when the app may not
 * request installs.
 */
package com.callenia.flomo.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.net.pb.stores.AppRelease
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.Proxy
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 检测更新宿主（不显示任何悬浮入口）。
 * 进入时自动检测一次，发现新版本即弹出更新对话框。
 * show=true（手动检测）且已是最新版本时，提示"已是最新版本"并回调 onConsumed。
 */
@Composable
fun UpdateCheckHost(show: Boolean = false, onConsumed: () -> Unit = {}) {
    val context = LocalContext.current
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var checked by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Holds -1 until a download starts, 0 to 100 while bytes arrive, and 101 once the file has
    // passed verification; -1 is set again after a failure.
    var progress by remember { mutableIntStateOf(-1) }

    // 自动检测：仅在有新版本时展示对话框；手动检测（show=true）：总是给反馈
    LaunchedEffect(Unit) {
        // A thrown check only sets failed, so checked still becomes true and manual mode can
        // report the error.
        runCatching {
            release = PbSdk.get(context).updates.check(context)
        }.onFailure { failed = true }
        checked = true
    }
    if (checked && show) {
        // Keyed on release and failed, so the tip runs once after the check settles; when a
        // release exists, onConsumed is left to the dialog's dismiss.
        LaunchedEffect(release, failed) {
            if (failed) {
                TopTip.show("检测更新失败，请稍后重试", isSuccess = false)
                onConsumed()
            } else if (release == null) {
                // 手动检测且没有新版本 → 提示
                TopTip.show("已是最新版本")
                onConsumed()
            }
        }
    }

    // The dialog stays visible while release is non-null, and dismissing it clears release.
    release?.let { rel ->
        UpdateDialog(
            rel,
            progress = progress,
            onUpdate = { downloadApk(context, rel) { pct -> progress = pct } },
            onInstall = { installApk(context, rel) },
            onDismiss = { release = null; onConsumed() }
        )
    }
}

/**
 * Returns at once; the transfer runs in a new IO CoroutineScope that is not tied to the
 * composition.
 */
fun downloadApk(context: Context, release: AppRelease, onProgress: (Int) -> Unit) {
    val sdk = PbSdk.get(context)

    val apkUrl = release.apkPath(sdk.pb.baseUrl)
    // Holds a single URL; the loop below tries each candidate in order and stops at the first one
    // that downloads and verifies.
    val candidates = listOf(apkUrl)

    val dir = File(context.getExternalFilesDir(null), "updates").apply { mkdirs() }
    val file = File(dir, "flomo_v${release.versionName}.apk")

    // 已下载且校验通过，无需重新下载
    if (file.exists() && verifyApk(file, release) == null) {
        onProgress(101)
        return
    }
    // 旧文件存在但校验不过，清掉，重新下载
    if (file.exists()) file.delete()

    onProgress(0)
    // The notification stays indeterminate until the first percentage can be computed.
    UpdateNotifier.progress(context, release.versionName, 0, indeterminate = true)

    CoroutineScope(Dispatchers.IO).launch {
        var ok = false
        var verifyError: String? = null
        for (url in candidates) {
            val downloaded = runCatching {
                // 直连下载：设 Proxy.NO_PROXY，不经任何系统/上游代理
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .build()
                val req = Request.Builder().url(url).build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IllegalStateException("空响应")
                    // contentLength is -1 when the server sends no length; no percentages are
                    // reported in that case.
                    val total = body.contentLength()
                    var read = 0L
                    body.byteStream().use { input ->
                        FileOutputStream(file).use { output ->
                            val buf = ByteArray(32 * 1024)
                            var lastNotifyPct = -1
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                read += n
                                if (total > 0) {
                                    // For example, 3,276,800 bytes read of 10,000,000 gives 32.
                                    val pct = ((read * 100) / total).toInt().coerceIn(0, 100)
                                    // Progress is switched to Main because onProgress writes
                                    // Compose state. Notifications are sent only when the value
                                    // rises by at least 4 points or reaches 100. For example,
                                    // after a notice at 4, values 5 to 7 send nothing and 8 sends
                                    // one.
                                    withContext(Dispatchers.Main) {
                                        onProgress(pct)
                                        // 每 4% 或完成时更新通知
                                        if (pct - lastNotifyPct >= 4 || pct >= 100) {
                                            lastNotifyPct = pct
                                            UpdateNotifier.progress(context, release.versionName, pct)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A stream that ends before the declared length is treated as a failure, not a
                    // complete file.
                    if (total > 0 && read < total) {
                        throw IllegalStateException("下载中断（$read/$total 字节）")
                    }
                    // 无 Content-Length 时，至少要下到 1MB 才算成功
                    total > 0 || read > 1_000_000
                }
            }.getOrElse { e ->
                Log.d("flomo_update", "download fail [$url]: ${e.message}")
                false
            }
            ok = if (downloaded) {
                // A read error during verification is turned into a message, and a rejected file
                // is deleted so the next candidate starts clean.
                verifyError = runCatching { verifyApk(file, release) }.getOrElse { "无法读取文件" }
                val verified = verifyError == null
                if (!verified) file.delete()
                verified
            } else false
            if (ok) break
        }
        // verifyError only holds the result from the last candidate that downloaded.
        if (verifyError != null) {
            Log.d("flomo_update", "verify fail: $verifyError")
            file.delete()
        }
        withContext(Dispatchers.Main) {
            if (ok && verifyError == null) {
                onProgress(101)
                // Exactly one of the install intent and the permission intent ends up non-null,
                // and both are passed to the notification.
                val intent = if (context.packageManager.canRequestPackageInstalls()) {
                    Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                        data = FileProvider.getUriForFile(context, "com.callenia.flomo.fileprovider", file)
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                } else null
                val permissionIntent = if (intent == null) {
                    Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else null
                UpdateNotifier.done(
                    context, release.versionName,
                    sizeMb = "${file.length() / 1024 / 1024}MB",
                    installPI = intent, permissionPI = permissionIntent
                )
            } else {
                onProgress(-1)
                // 只在下载真正结束后告警（不逐进度刷屏）
                val reason = verifyError ?: "网络异常，请稍后重试"
                UpdateNotifier.fail(context, release.versionName, reason)
            }
        }
    }
}

/**
 * Verifies again at install time, so a file that was altered or truncated after download is
 * deleted instead of installed.
 */
fun installApk(context: Context, release: AppRelease) {
    val file = File(File(context.getExternalFilesDir(null), "updates"), "flomo_v${release.versionName}.apk")
    if (!file.exists()) {
        TopTip.show("安装包不存在，请重新下载", isSuccess = false)
        return
    }
    val verifyError = verifyApk(file, release)
    if (verifyError != null) {
        TopTip.show("安装包校验失败（$verifyError），已删除，请重新下载", isSuccess = false)
        file.delete()
        return
    }
    // Without install permission, opens this package's unknown-sources settings page; the user
    // must tap install again after granting it.
    if (!context.packageManager.canRequestPackageInstalls()) {
        TopTip.show("请先允许 flomo 安装未知应用，授权后再点安装")
        runCatching {
            context.startActivity(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        return
    }
    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
        data = FileProvider.getUriForFile(context, "com.callenia.flomo.fileprovider", file)
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
    }
    // A failure to start the installer is swallowed silently.
    runCatching { context.startActivity(intent) }
}

/**
 * Returns null when the file is valid, otherwise a message. The checks run cheapest first:
 * existence, the two-byte zip header, size, then the SHA-256 hash.
 */
fun verifyApk(file: File, release: AppRelease): String? {
    if (!file.exists() || file.length() == 0L) return "文件不存在"
    val isZip = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(2)
            // An APK is a zip archive, and zip files begin with the bytes 'P' 'K'. A file shorter
            // than two bytes fails this check.
            raf.read(header) >= 2 && header[0] == 0x50.toByte() && header[1] == 0x4B.toByte()
        }
    }.getOrElse { return "无法读取文件" }
    if (!isZip) return "非 APK 文件（缺少 PK 头）"
    // A sizeBytes of zero or less skips the size check.
    if (release.sizeBytes > 0 && file.length() != release.sizeBytes) {
        return "大小不符（${file.length()}/${release.sizeBytes}）"
    }
    // A blank hash skips hashing, so such a file passes on header and size alone.
    if (release.sha256.isNotBlank()) {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Produces 64 lowercase hex characters, and the comparison ignores case.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(release.sha256, ignoreCase = true)) return "SHA-256 不符"
    }

    return null
}
