/*
 * Exposes app functions to the capability registry as three path-routed tools: app.io, app.data
 * and app.action. registerAll stores the application context and fills one handler map per tool.
 * Only then does it register the tools, because each tool description is built from the keys
 * already in its map. A tool call reaches dispatch, which picks a handler by the "path" string and
 * passes it the whole parameter object. Data handlers re-enter CapabilityRegistry as JSON-RPC
 * requests; I/O handlers edit provider profiles; action handlers use the foreground window, theme
 * prefs and file upload.
 */
package com.callenia.flomo.capability

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import com.callenia.flomo.data.MeshArtifactStore
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.ui.theme.UiPrefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton whose mutable fields are shared by every handler closure, so a handler sees whatever
 * context and activity are stored when it reads them.
 */
object MetaTools {

    /**
     * Set by registerAll. registerIoPaths captures it once, while the action handlers read it on
     * each call and throw IllegalStateException when it is still null.
     */
    @JvmField var appCtx: Context? = null
    /** 前台 Activity——PixelCopy 截图必须挂 window */
    @JvmField var currentActivity: Activity? = null
    /**
     * Passing null clears the reference, after which the screenshot handler replies with an error
     * instead of capturing.
     */
    fun attachActivity(activity: Activity?) { currentActivity = activity }

    /**
     * Keyed by full dotted path; LinkedHashMap keeps registration order, which is the order shown
     * in tool descriptions and usage listings.
     */
    @JvmField val ioHandlers = LinkedHashMap<String, suspend (JSONObject) -> JSONObject>()
    @JvmField val dataHandlers = LinkedHashMap<String, suspend (JSONObject) -> JSONObject>()
    @JvmField val actionHandlers = LinkedHashMap<String, suspend (JSONObject) -> JSONObject>()

    /**
     * Order matters: appCtx comes first because registerIoPaths returns without registering
     * anything when it is null, and registerMetaTools comes last because it snapshots the map keys
     * into descriptions.
     */
    fun registerAll(ctx: Context) {
        appCtx = ctx.applicationContext
        registerIoPaths()
        registerDataPaths(ctx)
        registerActionPaths()
        registerMetaTools()
    }

    fun registerIoPaths() {
        // Captures the context once, so the provider handlers below keep using this instance even
        // if appCtx is later replaced.
        val ctx = appCtx ?: return

        // list —— 列出所有 provider profile
        ioHandlers["app.io.provider.list"] = { _ ->
            val list = ProviderConfig.profiles(ctx)
            val arr = JSONArray()
            list.forEach { p ->
                arr.put(JSONObject()
                    .put("id", p.id).put("name", p.name).put("kind", p.kind)
                    .put("model", p.model).put("baseUrl", p.baseUrl)
                    .put("enabled", p.enabled))
            }
            JSONObject().put("providers", arr)
        }

        // add —— 创建新 provider profile
        ioHandlers["app.io.provider.add"] = { args ->
            val p = ProviderConfig.ProviderProfile(
                name = args.optString("name", "New Provider"),
                kind = args.optString("kind", "openai"),
                baseUrl = args.optString("baseUrl", ""),
                apiKey = args.optString("apiKey", ""),
                model = args.optString("model", ""),
            )
            ProviderConfig.upsertProfile(ctx, p)
            JSONObject().put("ok", true).put("id", p.id)
        }

        // update —— 更新 provider profile
        ioHandlers["app.io.provider.update"] = { args ->
            val id = args.optString("id")
            val existing = ProviderConfig.profiles(ctx).find { it.id == id }
            if (existing == null) {
                // A missing profile is reported inside the result object rather than thrown, so
                // the caller still gets JSON back.
                JSONObject().put("error", "not found: $id")
            } else {
                // Only name, model and enabled can change here, and each absent key falls back to
                // the stored value, so {"id":"x","enabled":false} disables profile x and keeps its
                // name and model.
                val updated = existing.copy(
                    name = args.optString("name", existing.name),
                    model = args.optString("model", existing.model),
                    enabled = args.optBoolean("enabled", existing.enabled),
                )
                ProviderConfig.upsertProfile(ctx, updated)
                JSONObject().put("ok", true)
            }
        }

        // delete —— 删除 provider profile
        ioHandlers["app.io.provider.delete"] = { args ->
            val id = args.optString("id")
            ProviderConfig.deleteProfile(ctx, id)
            JSONObject().put("ok", true)
        }

        // setActive —— 切换活跃 provider
        ioHandlers["app.io.provider.setActive"] = { args ->
            val id = args.optString("id")
            ProviderConfig.activate(ctx, id)
            JSONObject().put("ok", true)
        }

        // Reads the keys at call time, so routes added after registerMetaTools ran appear here
        // even though the tool description does not list them.
        ioHandlers["app.io.usage"] = { _ ->
            JSONObject().put("routes", JSONArray(ioHandlers.keys.toList()))
        }
    }

    fun registerDataPaths(ctx: Context) {
        // 笔记/搜索/标签/同步/统计：统一经 CapabilityRegistry 分发
        val base = listOf("memo.create", "memo.search", "memo.list", "memo.get", "memo.delete",
            "tag.list", "stats.summary", "sync.run")
        // Each name becomes route "app.data.<name>"; for example, "app.data.memo.list" sends a
        // JSON-RPC 2.0 request with method "memo.list" and id 1, passing the whole incoming object
        // (path included) as params. The reply's "result" object is returned, or an empty object
        // when it is absent, or the first 300 characters of the raw reply when it is not valid
        // JSON.
        base.forEach { capName ->
            dataHandlers["app.data.$capName"] = { args ->
                val req = JSONObject()
                    .put("jsonrpc", "2.0").put("id", 1)
                    .put("method", capName).put("params", args).toString()
                val raw = CapabilityRegistry.dispatch(req)
                runCatching { JSONObject(raw).optJSONObject("result") ?: JSONObject() }
                    .getOrElse { JSONObject().put("raw", raw.take(300)) }
            }
        }
        dataHandlers["app.data.usage"] = { _ ->
            JSONObject().put("routes", JSONArray(dataHandlers.keys.toList()))
        }
    }

    fun registerActionPaths() {
        // copilot 跨端截图：PixelCopy 抓前台 App 窗口 → PNG → 上传 filebridge。
        actionHandlers["app.action.screenshot"] = { _ ->
            val act = currentActivity
            if (act == null || act.isFinishing) {
                JSONObject().put("ok", false).put("error", "App 不在前台，无法截图")
            } else {
                val window = act.window
                val view = window.decorView
                // The bitmap matches the decor view's current pixel size; a view with zero width
                // or height makes createBitmap throw IllegalArgumentException.
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // The callback is posted to the main looper and resumes with whether the copy
                // succeeded; the branch below reads copied to choose between the error reply and
                // the upload path.
                val copied = suspendCoroutine<Boolean> { cont ->
                    PixelCopy.request(window, bmp, { result ->
                        cont.resume(result == PixelCopy.SUCCESS)
                    }, Handler(Looper.getMainLooper()))
                }
                if (!copied) {
                    JSONObject().put("ok", false).put("error", "PixelCopy 超时或失败")
                } else {
                    // PNG is lossless, so the quality argument of 100 does not affect the bytes.
                    val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        .toByteArray()
                    val ctx = appCtx ?: throw IllegalStateException("appCtx 未初始化")
                    // Locale.US keeps the digits ASCII on any device locale; two captures within
                    // the same second get the same name and overwrite the cached file.
                    val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                    val name = "phone-screenshot-$stamp.png"
                    // mkdirs creates the "shot" folder under the cache directory on first use, and
                    // writeBytes replaces any file already holding this name.
                    val f = File(File(ctx.cacheDir, "shot"), name).apply {
                        parentFile?.mkdirs(); writeBytes(png)
                    }
                    // runBlocking holds the calling thread until the upload returns, so the reply
                    // is built only after the file has been handed to MeshArtifactStore.
                    val key = runBlocking { MeshArtifactStore.uploadFile(ctx, f, "filebridge", name) }
                    // 视觉直灌：仅当模型声明 vision 时附 base64 data URI 供视觉模型直接读图
                    val visionOn = runCatching {
                        // Any exception or a null model collapses to false, so a failed lookup
                        // only omits the image data instead of failing the screenshot.
                        ProviderConfig.effectiveModel(ctx, ProviderConfig.activeProfile(ctx))?.vision
                    }.getOrNull() == true
                    // The "key" field carries the file name, the same name used in the inbox path
                    // and the pull command.
                    val resp = JSONObject().put("ok", true).put("key", name).put("size", png.size)
                        .put("inboxPath", "/workspace/inbox/$name")
                        .put("howto", "node /opt/tools/flomo-fb-pull.js $name  （或等 fb-watch 45s 自动落盘后 fs.list）")
                    // NO_WRAP keeps the base64 on one line, so the data URI contains no embedded
                    // newlines.
                    if (visionOn) resp.put("dataUri", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
                    resp
                }
            }
        }

        // 微信 bot 二维码：仅返回已触发提示
        actionHandlers["app.action.qr.wechat"] = { _ ->
            JSONObject().put("ok", true).put("message", "微信 bot 二维码已触发")
        }

        // theme.set —— 切换深色/浅色模式（0 跟随系统 / 1 亮色 / 2 暗色）
        actionHandlers["app.action.theme.set"] = { args ->
            val ctx = appCtx ?: throw IllegalStateException("appCtx 未初始化")
            // 说明里的形式是 {path, args: {mode}}；也接受顶层 mode
            val modeName = (args.optJSONObject("args") ?: args).optString("mode").trim().lowercase()
            val darkMode = when (modeName) {
                "dark", "深色", "暗色", "dark_mode" -> 2
                "light", "浅色", "亮色", "light_mode" -> 1
                "system", "follow_system", "跟随系统" -> 0
                else -> null
            }
            if (darkMode == null) {
                // Input is trimmed and lowercased before matching, so " DARK " selects 2, while an
                // unmatched value such as "auto" is echoed back normalized with ok false and
                // nothing saved.
                JSONObject().put("ok", false)
                    .put("error", "mode 仅支持 dark/light/system，收到: '$modeName'")
            } else {
                // Persists the numeric mode: 2 is dark, 1 is light and 0 follows the system.
                UiPrefs.setDarkMode(ctx, darkMode)
                val label = when (darkMode) {
                    2 -> "暗色"
                    1 -> "亮色"
                    else -> "跟随系统"
                }
                // "mode" echoes the normalized name the caller sent, such as "dark_mode", not the
                // stored number.
                JSONObject().put("ok", true).put("mode", modeName)
                    .put("message", "已切换到${label}")
            }
        }

        actionHandlers["app.action.usage"] = { _ ->
            JSONObject().put("routes", JSONArray(actionHandlers.keys.toList()))
        }
    }

    /**
     * Descriptions list only the keys present at this moment, so this must run after the
     * register*Paths calls; dispatch itself still reads the maps live.
     */
    fun registerMetaTools() {
        // app.io — App Input/Output
        val ioDesc = "App I/O 元工具 — Provider CRUD / 模型管理。\n路径：\n" +
            ioHandlers.keys.joinToString("\n") { "  $it" } +
            "\n\n调用 app.io.usage 可获取完整路由表。\nargs: {path: \"app.io.provider.list\", ...路径参数}"

        // The schema requires only "path". "args" is declared, but handlers read their parameters
        // from the same top-level object that carries "path".
        CapabilityRegistry.register(
            Capability(
                "app.io",
                ioDesc,
                JSONObject()
                    .put("type", "object")
                    .put("properties", JSONObject()
                        .put("path", JSONObject().put("type", "string")
                            .put("description", "Dot-notation path"))
                        .put("args", JSONObject().put("type", "object")))
                    .put("required", JSONArray().put("path")),
                { params -> dispatch(ioHandlers, params) },
            )
        )

        // app.data — App Data
        val dataDesc = "App Data 元工具 — 笔记 CRUD / 会话 / 同步 / 标签 / 统计。\n路径：\n" +
            dataHandlers.keys.joinToString("\n") { "  $it" } +
            "\n\n调用 app.data.usage 可获取完整路由表。\nargs: {path: \"app.data.memo.list\", ...路径参数}"

        CapabilityRegistry.register(
            Capability(
                "app.data",
                dataDesc,
                JSONObject()
                    .put("type", "object")
                    .put("properties", JSONObject()
                        .put("path", JSONObject().put("type", "string"))
                        .put("args", JSONObject().put("type", "object")))
                    .put("required", JSONArray().put("path")),
                { params -> dispatch(dataHandlers, params) },
            )
        )

        // app.action — App Action
        val actionDesc = "App Action 元工具 — 截图 / 二维码 / 深色模式切换。\n路径：\n" +
            actionHandlers.keys.joinToString("\n") { "  $it" } +
            "\n\n调用 app.action.usage 获取路由表。\nargs: {path: \"app.action.screenshot\"}；切外观: {path: \"app.action.theme.set\", args: {mode: \"dark\"|\"light\"|\"system\"}}"

        CapabilityRegistry.register(
            Capability(
                "app.action",
                actionDesc,
                JSONObject()
                    .put("type", "object")
                    .put("properties", JSONObject()
                        .put("path", JSONObject().put("type", "string"))
                        .put("args", JSONObject().put("type", "object")))
                    .put("required", JSONArray().put("path")),
                { params -> dispatch(actionHandlers, params) },
            )
        )
    }

    /**
     * Lookup is an exact match on the full dotted key, and a blank or missing path is looked up as
     * the map's own usage route (app.io.usage, app.data.usage, app.action.usage).
     */
    suspend fun dispatch(handlers: Map<String, suspend (JSONObject) -> JSONObject>, args: JSONObject): JSONObject {
        val path = args.optString("path").ifBlank { handlers.keys.firstOrNull { it.endsWith(".usage") } ?: "usage" }
        val handler = handlers[path]
        if (handler != null) return handler(args)
        // An unknown path returns an error object listing every registered key in registration
        // order instead of throwing.
        return JSONObject().put("error", "unknown path: $path").put("available", JSONArray(handlers.keys.toList()))
    }
}
