/*
 * Sets up the app's Material 3 type scale on one bundled font family. MiSans maps four weight
 * slots onto only two font files, so text that asks for SemiBold or Bold still draws the medium
 * file, and only weights 400 and 500 look different. FlomoTypography then gives every listed style
 * that family: medium weight for titles and most labels, normal weight for body text and
 * labelSmall. The JvmName annotation fixes the class name that Java sees for these top-level
 * values.
 */
@file:JvmName("TypeKt")

package com.callenia.flomo.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.callenia.flomo.R

// MiSans 字体族，4 个显式字重槽位:
// Regular(400) / Medium(500) — Medium 再映射 SemiBold(600) Bold(700)
val MiSans = FontFamily(
    Font(R.font.misans_regular, FontWeight.Normal),    // 400 正文
    Font(R.font.misans_medium, FontWeight.Medium),     // 500 标题/标签
    Font(R.font.misans_medium, FontWeight.SemiBold),   // 600 复用 Medium
    Font(R.font.misans_medium, FontWeight.Bold),       // 700 复用 Medium
)

/**
 * Only the listed slots are overridden, so displayLarge, displayMedium, headlineLarge and
 * headlineMedium keep the Material 3 defaults and do not use MiSans. headlineSmall and titleLarge
 * have identical values. Body styles set line heights of about 1.6 times the font size; for
 * example, 16sp text with a 26sp line height leaves 10sp of leading. Body styles also add a small
 * positive letter spacing, while titles keep zero.
 */
val FlomoTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Medium,
        fontSize = 32.sp, lineHeight = 42.sp, letterSpacing = 0.sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Medium,
        fontSize = 22.sp, lineHeight = 32.sp, letterSpacing = 0.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Medium,
        fontSize = 22.sp, lineHeight = 32.sp, letterSpacing = 0.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Medium,
        fontSize = 18.sp, lineHeight = 26.sp, letterSpacing = 0.sp,
    ),
    titleSmall = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Medium,
        fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Normal,
        fontSize = 16.sp, lineHeight = 26.sp, letterSpacing = 0.2.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Normal,
        fontSize = 14.sp, lineHeight = 23.sp, letterSpacing = 0.15.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Normal,
        fontSize = 12.sp, lineHeight = 19.sp, letterSpacing = 0.1.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Medium,
        fontSize = 13.sp, lineHeight = 19.sp, letterSpacing = 0.1.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Medium,
        fontSize = 12.sp, lineHeight = 17.sp, letterSpacing = 0.1.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = MiSans, fontWeight = FontWeight.Normal,
        fontSize = 11.sp, lineHeight = 16.sp, letterSpacing = 0.2.sp,
    ),
)
