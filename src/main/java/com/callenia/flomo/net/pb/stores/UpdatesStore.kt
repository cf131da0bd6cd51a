/*
 * Finds the newest published app build and decides whether it is newer than the installed one.
 * check first calls latestCdn, which probes each public manifest URL in order and turns the first
 * JSON body into an AppRelease through parseManifest. Only when that yields nothing does it query
 * the PocketBase collection through latest. Every source failure collapses to null rather than
 * throwing, except coroutine cancellation, which latestCdn rethrows.
 */
package com.callenia.flomo.net.pb.stores

import android.content.Context
import android.util.Log
import com.callenia.flomo.net.pb.PbSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/** 应用更新中心：CDN 优先（公网公开 manifest）→ 内网 PocketBase 兜底 */
class UpdatesStore(private val sdk: PbSdk) {

    companion object {
        /** 公网 manifest 入口，按顺序探测，第一条解析成功的即为结果 */
        private val MANIFEST_URLS = listOf(
            "https://updates.example/releases/manifest.json",
            "https://updates.example/api/latest",
        )
        /** 设置：自定 manifest 地址（flomo_updates / manifest_url），设了就只探测它 */
        const val PREFS = "flomo_updates"
        const val KEY_MANIFEST_URL = "manifest_url"
    }

    /**
     * 公网 OTA：拉 CDN manifest，按顺序取第一条解析到的 AppRelease；
     * 全失败或 versionCode/versionName 无效时返回 null。
     */
    suspend fun latestCdn(): AppRelease? = withContext(Dispatchers.IO) {
        // The outer catch covers errors from building the client or iterating; the result is still
        // null, so check falls back to the intranet.
        val result: AppRelease? = try {
            // 强制直连（忽略系统代理）
            val http = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build()
            // 单条探测失败只记日志，继续试下一条
            val urls = sdk.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MANIFEST_URL, null)?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: MANIFEST_URLS
            urls.firstNotNullOfOrNull { url ->
                try {
                    // use closes the response on every path, including the early null returns that
                    // move on to the next URL.
                    http.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).execute().use { resp ->
                        if (!resp.isSuccessful) return@use null
                        val body = resp.body?.string() ?: return@use null
                        if (!body.trimStart().startsWith("{")) return@use null // 非 JSON 响应跳过
                        val base = url.substringBefore("/releases/").substringBefore("/api/")
                        parseManifest(base, body)
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown so the coroutine actually stops instead of trying
                    // the next URL.
                    if (e is CancellationException) throw e
                    Log.d("flomo_update", "manifest probe failed [$url]: ${e.message}")
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // A manifest with versionCode 0 (missing or non-numeric) or a blank versionName counts as
        // no result, which sends check to the intranet source.
        result?.takeIf { it.versionCode > 0 && it.versionName.isNotBlank() }
    }

    /** CDN manifest JSON -> AppRelease（缺字段安全默认；url 为空返回 null；相对 url 用 base 补全）*/
    fun parseManifest(base: String, body: String): AppRelease? {
        // Malformed JSON throws here; latestCdn catches it for that URL.
        val o = sdk.pb.json.decodeFromString(JsonObject.serializer(), body)
        // Absent keys and nested objects or arrays read as empty strings.
        fun s(k: String) = (o[k] as? JsonPrimitive)?.content ?: ""
        val url = s("url")
        if (url.isBlank()) return null
        val abs = if (url.startsWith("http")) url else base + url
        return AppRelease(
            id = "cdn",
            versionName = s("versionName"),
            versionCode = (o["versionCode"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
            notes = s("notes"),
            channel = (o["channel"] as? JsonPrimitive)?.content ?: "stable",
            published = true,
            apkFilename = s("apk"),
            sha256 = s("sha256").trim().lowercase(),
            sizeBytes = (o["size"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
            cdnUrl = abs,
        )
    }

    /**
     * 取内网 PB 最新已发布版本：服务端按 versionCode 降序取第一条，
     * 只认 `published=true`（过滤草稿）；取不到/网络异常返回 null（静默，不打扰用户）。
     * apk 字段可能是文件对象（取其 filename）或直接是文件名。
     */
    suspend fun latest(): AppRelease? {
        // The query sorts by versionCode descending and asks for one record, so items holds at
        // most the single newest published release.
        val res = try {
            sdk.pb.send(
                "GET",
                "/api/collections/app_releases/records?sort=-versionCode&perPage=1&filter=published=true",
            ) as? JsonObject ?: return null
        } catch (t: Throwable) {
            return null
        }
        val items = res["items"] as? JsonArray ?: return null
        val first = items.firstOrNull() ?: return null
        return runCatching {
            val rec = first as JsonObject
            // apk may be a file object carrying filename or a plain string; anything else gives an
            // empty name.
            val apkName = when (val av = rec["apk"]) {
                is JsonObject -> (av["filename"] as? JsonPrimitive)?.content ?: ""
                is JsonPrimitive -> av.content
                else -> ""
            }
            // Decoded fields are overridden so sha256 is trimmed and lowercased like the CDN path,
            // and size becomes 0 when not numeric.
            sdk.pb.json.decodeFromJsonElement(AppRelease.serializer(), rec)
                .copy(
                    apkFilename = apkName,
                    sha256 = (rec["sha256"] as? JsonPrimitive)?.content?.trim()?.lowercase() ?: "",
                    sizeBytes = (rec["size"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
                )
        }.getOrNull()
    }

    /** 本机已安装的 versionCode（用于比较）。 */
    fun currentVersionCode(context: Context): Long = try {
        // Any lookup failure gives 0, so every release with a positive versionCode counts as
        // newer.
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    } catch (t: Throwable) { 0L }

    /**
     * CDN 优先 → 内网兜底：若有更新返回该 AppRelease，否则 null（已是最新/取不到/无网）。
     */
    suspend fun check(context: Context): AppRelease? {
        val cdnHit = try { latestCdn() } catch (t: Throwable) { null }
        // CDN 有返回就不再连内网
        val latest = cdnHit ?: try { latest() } catch (t: Throwable) { null } ?: return null
        val cur = currentVersionCode(context)
        Log.i(
            "flomo_update",
            "source=${if (cdnHit != null) "public" else "intranet-pb"} latest=${latest.versionName}(${latest.versionCode}) current=$cur",
        )
        // A release needs a higher versionCode and some download location; e.g. latest 42 against
        // installed 41 with only cdnUrl set is returned, while 41 against 41 gives null.
        return if (latest.versionCode > cur && (latest.apkFilename.isNotBlank() || latest.cdnUrl.isNotBlank())) latest else null
    }
}
