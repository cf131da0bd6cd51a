/*
 * The monospace font used for code. family() gives the font file picked in Settings
 * (UiPrefs.codeFontPath), or the system monospace when none is picked or the file is gone.
 * candidates() lists the monospace fonts installed on the device as (path, label) pairs, the
 * system default first.
 */
package com.callenia.flomo.ui.components

import android.content.Context
import android.graphics.fonts.SystemFonts
import android.os.Build
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.callenia.flomo.ui.theme.UiPrefs
import java.io.File

object CodeFonts {
    private var cachedPath: String? = null
    private var cached: FontFamily = FontFamily.Monospace

    /** Reads UiPrefs.codeFontPath (state), so a composable using it redraws when the font changes. */
    fun family(): FontFamily {
        val path = UiPrefs.codeFontPath
        if (path != cachedPath) {
            val f = File(path)
            cached = if (path.isNotBlank() && f.isFile) FontFamily(Font(f)) else FontFamily.Monospace
            cachedPath = path
        }
        return cached
    }

    fun candidates(ctx: Context): List<Pair<String, String>> {
        val files = if (Build.VERSION.SDK_INT >= 29) {
            runCatching { SystemFonts.getAvailableFonts().mapNotNull { it.file } }.getOrDefault(emptyList())
        } else emptyList()
        val all = files.ifEmpty { File("/system/fonts").listFiles()?.toList().orEmpty() }
        val mono = all.filter { it.name.contains("mono", ignoreCase = true) }
            .distinctBy { it.absolutePath }
            .sortedBy { it.name.lowercase() }
            .map { it.absolutePath to it.nameWithoutExtension }
        return listOf("" to "系统默认等宽") + mono
    }
}
