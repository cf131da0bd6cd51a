/*
 * Turns a ThemePreset into full Material 3 colour schemes for light and dark mode. The light
 * scheme copies the preset's three colours straight into the primary, secondary and tertiary roles
 * and uses fixed neutral greys for surfaces. The dark scheme builds everything from primaryHex
 * alone: lightenHex brightens it into the accent, and darkContainerPair keeps only its hue to make
 * a dark container with light text on it. Both helpers go through Android's HSV conversion, so
 * they need the Android platform classes at runtime.
 */
package com.callenia.flomo.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * 由**配色预设**构建亮色方案。
 */
fun buildLightScheme(preset: ThemePreset): ColorScheme {
    // One primary feeds primary, secondary and surfaceTint, and tertiary is the same colour at 70%
    // alpha, so all three accent roles look alike.
    val primary = Color(preset.primaryHex)
    return lightColorScheme(
        primary = primary,
        onPrimary = Color.White,
        primaryContainer = Color(preset.primaryContainerHex),
        onPrimaryContainer = Color(preset.onPrimaryContainerHex),
        inversePrimary = Color(preset.primaryContainerHex),
        secondary = primary,
        onSecondary = Color.White,
        secondaryContainer = Color(preset.primaryContainerHex),
        onSecondaryContainer = Color(preset.onPrimaryContainerHex),
        tertiary = primary.copy(alpha = 0.7f),
        onTertiary = Color.White,
        tertiaryContainer = Color(preset.primaryContainerHex),
        onTertiaryContainer = Color(preset.onPrimaryContainerHex),
        background = Color(0xFFF9F9F9),
        onBackground = Color(0xFF262626),
        surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF262626),
        surfaceVariant = Color(preset.primaryContainerHex),
        onSurfaceVariant = Color(0xFF5E6772),
        surfaceContainerHighest = Color(0xFFE8E8E8),
        surfaceContainerLow = Color.White,
        surfaceContainer = Color.White,
        surfaceContainerHigh = Color(preset.primaryContainerHex),
        surfaceDim = Color(0xFFF0F0F0),
        surfaceBright = Color.White,
        outline = Color(0xFFE3E4E8),
        outlineVariant = Color(0xFFEEEEEE),
        scrim = Color(0x73000000),
        inverseSurface = Color(0xFF262626),
        inverseOnSurface = Color(0xFFF5F5F5),
        error = Color(0xFFD54941),
        onError = Color.White,
        errorContainer = Color(0xFFFFE4E4),
        onErrorContainer = Color(0xFF881337),
        surfaceTint = primary
    )
}

/** 把饱和主色提亮，作暗色下的可读强调色。 */
fun lightenHex(hex: Long, minV: Float = 0.78f, deltaS: Float = 1.15f): Long {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(Color(hex).toArgb(), hsv)
    // Value is raised to at least minV but never lowered. For example, 0.32 becomes 0.78 while 0.9
    // stays 0.9.
    hsv[2] = max(hsv[2], minV)
    // Saturation is scaled and then clamped. For example, 0.5 × 1.15 = 0.575 stays as it is, 0.2 ×
    // 1.15 = 0.23 rises to 0.35, and 0.8 × 1.15 = 0.92 drops to 0.62.
    hsv[1] = (hsv[1] * deltaS).coerceIn(0.35f, 0.62f)
    // toLong() sign-extends the opaque ARGB int into a negative Long. Masking keeps only the low
    // 32 bits, which gives the same 0xAARRGGBB form as the preset literals.
    return android.graphics.Color.HSVToColor(hsv).toLong() and 0xFFFFFFFFL
}

/** 由主色生成「容器底」与「容器上的字/描边」：深底 + 浅字。 */
fun darkContainerPair(hex: Long): Pair<Color, Color> {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(Color(hex).toArgb(), hsv)
    val h = hsv[0]
    // Only the hue is kept. The fixed saturation and value make the container dark (value 0.26)
    // and its text light (value 0.88), so the pair contrasts whatever the preset's brightness.
    val bg = Color(android.graphics.Color.HSVToColor(floatArrayOf(h, 0.42f, 0.26f)))
    val onBg = Color(android.graphics.Color.HSVToColor(floatArrayOf(h, 0.34f, 0.88f)))
    return bg to onBg
}

/**
 * flomo 暗色：用**配色预设**的深底体系，主色提亮作强调；
 * 容器 = 深底(同色族)，容器上字/描边 = 对应浅色——保证 primaryContainer 与 onPrimaryContainer 有反差。
 */
fun buildDarkScheme(preset: ThemePreset): ColorScheme {
    val primary = Color(lightenHex(preset.primaryHex))
    // The accent and the containers both come from primaryHex, so the preset's two container hex
    // values are not used in dark mode.
    val (container, onContainer) = darkContainerPair(preset.primaryHex)  // 深底 + 浅字
    return darkColorScheme(
        primary = primary,
        onPrimary = Color(0xFF0C1210),     // 主色底上的字（深）
        primaryContainer = container,      // 深底
        onPrimaryContainer = onContainer,  // 浅字 / 描边色
        inversePrimary = Color(preset.primaryHex),
        secondary = primary,
        onSecondary = Color(0xFF0C1210),
        secondaryContainer = container,
        onSecondaryContainer = onContainer,
        tertiary = primary.copy(alpha = 0.85f),
        onTertiary = Color(0xFF0C1210),
        tertiaryContainer = container,
        onTertiaryContainer = onContainer,
        background = Color(0xFF0F0F0F),
        onBackground = Color(0xFFE0E0E0),
        surface = Color(0xFF161616),
        onSurface = Color(0xFFE0E0E0),
        surfaceVariant = Color(0xFF202226),
        onSurfaceVariant = Color(0xFF9BA1A6),
        surfaceContainerHighest = Color(0xFF262626),
        surfaceContainerHigh = Color(0xFF1E1E1E),
        surfaceContainer = Color(0xFF161616),
        surfaceContainerLow = Color(0xFF121212),
        surfaceBright = Color(0xFF2E2E2E),
        surfaceDim = Color(0xFF0A0A0A),
        surfaceTint = primary,
        outline = Color(0xFF2A2A2A),
        outlineVariant = Color(0xFF222222),
        scrim = Color(0xB3000000),
        inverseSurface = Color(0xFFE0E0E0),
        inverseOnSurface = Color(0xFF1A1A1A),
        error = Color(0xFFFF6B6B),
        onError = Color(0xFF1A0A0A),
        errorContainer = Color(0xFF3A2020),
        onErrorContainer = Color(0xFFFFB4B4)
    )
}

/** 暗色主题下专供文字强调的 accent（提亮过的主色）。 */
fun ThemePreset.darkAccentHex(): Long = lightenHex(primaryHex)
