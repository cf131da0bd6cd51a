/*
 * Keeps the login token, base URL and update cursor in one private preferences file, read back
 * with empty-string defaults when absent. saveToken blanks the cursor so a new login starts
 * reading updates afresh, saveCursor advances it, and logout wipes all three; every write uses
 * apply, so it lands asynchronously.
 */
package com.callenia.flomo.ilink

import android.content.Context

object IlinkSession {
    fun saveToken(context: Context, token: String, baseUrl: String) {
        context.applicationContext.getSharedPreferences("flomo_ilink", Context.MODE_PRIVATE).edit()
            .putString("bot_token", token)
            .putString("baseurl", baseUrl)
            .putString("get_updates_buf", "")   // 重新登录重置游标
            .apply()
    }

    fun token(context: Context): String = context.applicationContext.getSharedPreferences("flomo_ilink", Context.MODE_PRIVATE).getString("bot_token", "") ?: ""
    /**
     * When no base URL has been saved yet, a fixed default endpoint is returned instead of an
     * empty string.
     */
    fun baseUrl(context: Context): String = context.applicationContext.getSharedPreferences("flomo_ilink", Context.MODE_PRIVATE).getString("baseurl", "https://ilinkai.weixin.qq.com") ?: ""

    fun cursor(context: Context): String = context.applicationContext.getSharedPreferences("flomo_ilink", Context.MODE_PRIVATE).getString("get_updates_buf", "") ?: ""
    fun saveCursor(context: Context, cursor: String) {
        context.applicationContext.getSharedPreferences("flomo_ilink", Context.MODE_PRIVATE).edit().putString("get_updates_buf", cursor).apply()
    }

    fun logout(context: Context) {
        context.applicationContext.getSharedPreferences("flomo_ilink", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
