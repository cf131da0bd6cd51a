/*
 * Gives the agent the device facts the app can read without extra permissions: model, Android
 * version, locale and time zone, battery, network, storage and screen, plus the app's own state text.
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** 设备工具：device.info。 */
object DeviceTools {

    fun register(context: Context) {
        // Registers device.info in the shared registry; this context is captured by the tool and
        // used on every call.
        ToolRegistry.register(object : AgentTool {
            override val name = "device.info"
            override val description = "读取本机信息：型号、系统版本、语言时区、电量、网络、存储、屏幕与当前时间。"
            // Empty properties: the tool takes no arguments.
            override val schema: JSONObject = JSONObject().put("type", "object").put("properties", JSONObject())
            // Returns the facts as JSON text indented by 2 spaces.
            override suspend fun execute(arguments: JSONObject): String = info(context).toString(2)
        })
    }

    fun info(context: Context): JSONObject {
        // Safe casts leave the manager null if the service is missing, and then battery becomes -1
        // and charging false.
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Any exception while asking for the active network's capabilities counts as no network,
        // reported as "none".
        val caps = runCatching { cm?.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
        // Checks run in order and the first transport found wins, so a network that has both Wi-Fi
        // and VPN transports reports "wifi".
        val net = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val dm = context.resources.displayMetrics
        // time is epoch milliseconds, and storageFreeMB is free bytes in the files area divided by
        // 1 MiB, rounded down.
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
            .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
            .put("locale", Locale.getDefault().toLanguageTag()).put("timezone", TimeZone.getDefault().id)
            .put("time", System.currentTimeMillis())
            .put("battery", bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1)
            .put("charging", bm?.isCharging ?: false)
            .put("network", net)
            .put("storageFreeMB", context.filesDir.freeSpace / 1_048_576)
            .put("screen", "${dm.widthPixels}x${dm.heightPixels}@${dm.densityDpi}dpi")
            .put("appState", AppStateHolder.state)
    }
}
