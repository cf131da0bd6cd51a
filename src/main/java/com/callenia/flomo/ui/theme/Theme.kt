/*
 * Provides the app-wide theme. FlomoTheme reads the current preset and radius level from UiPrefs,
 * publishes the dark flag through LocalFlomoDark, and passes the matching colour scheme, shapes
 * and typography to MaterialTheme.
 */
package com.callenia.flomo.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** 全局暗色开关，组件可读以决定局部色（如 BrandGreen）。 */
val LocalFlomoDark = staticCompositionLocalOf { false }

private val TextSubDark = Color(0xFFA0A0A0)

/** 全局主题入口：按 dark 与 [UiPrefs] 选方案。 */
@Composable
fun FlomoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val preset = UiPrefs.currentPreset
    val radius = UiPrefs.radiusLevel
    val dark = darkTheme
    CompositionLocalProvider(LocalFlomoDark provides dark) {
        // The colour scheme is rebuilt from the preset each time this composes.
        MaterialTheme(
            colorScheme = if (dark) buildDarkScheme(preset) else buildLightScheme(preset),
            shapes = radius.toShapes(),
            typography = FlomoTypography,
            content = content
        )
    }
}

/** 强调色：随主题 primary；暗色用提亮后的同色。 */
val BrandGreen: androidx.compose.ui.graphics.Color
    /**
     * Equals colorScheme.primary in both modes, because the dark accent uses the same lightenHex
     * defaults. Outside FlomoTheme the local defaults to false, so the light colour is returned.
     */
    @Composable get() = if (LocalFlomoDark.current) Color(UiPrefs.currentPreset.darkAccentHex()) else Color(UiPrefs.currentPreset.primaryHex)
private val DarkBg = Color(0xFF0F0F0F)
private val DarkCard = Color(0xFF161616)
private val DarkStroke = Color(0xFF2A2A2A)
private val Heat0 = Color(0xFFE3E9E5)
val Heat1 = Color(0xFFBFDCCB)
val Heat2 = Color(0xFF8CC2A4)
val Heat3 = Color(0xFF4E8A66)
