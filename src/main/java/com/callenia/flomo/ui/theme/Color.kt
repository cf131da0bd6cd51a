/*
 * Defines the app palette as Compose colors. Most are fixed values; onSurface and outline follow
 * the theme's colour scheme, and brandGreen follows the picked preset. Lower-case names are the
 * spellings the callers import; getError/getOnSurface/getSurface are the getters the toast calls.
 */
package com.callenia.flomo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value turns a literal that packs alpha, red, green and blue into a Compose Color.
 */
val Primary = Color(0xFF426EFE)
/**
 * Uses the same literal as Surface, so OnPrimary and Surface always hold equal values.
 */
val OnPrimary = Color(0xFFFFFFFF)
val PrimaryContainer = Color(0xFFE9EEFE)
val AccentPurple = Color(0xFF8474FC)
val BrandDeep = Color(0xFF3367E8)
val Tertiary = Color(0xFF6C87F5)
val OnPrimaryContainer = Color(0xFF3749A8)
/**
 * Copies BrandDeep's value, so both always hold the same colour.
 */
val ActionStrong = BrandDeep
val Background = Color(0xFFF9F9F9)
val OnSurface = Color(0xFF262626)
val OnSurfaceVariant = Color(0xFF5E6772)
val TertiaryText = Color(0xFF7086F2)
val Scrim = Color(0x73000000)
val Success = Color(0xFF2BA471)
val RecordRed = Color(0xFFC0392B)
val MeshDirect = Color(0xFF34A853)
val MeshRelay = Color(0xFFB8860B)
val TipBgDark = Color(0xFF232B52)
/**
 * Shares its literal with HighlightBg, so the two colors are equal.
 */
val TipBgLight = Color(0xFFE8EBFD)
val TipTextDark = Color(0xFFA9B6FF)
val UpdateBg = Color(0xFFF6F8F6)
val UpdateText = Color(0xFF3A4468)
val UpdateChipBg = Color(0xFFEDF0FE)
val UpdateTrack = Color(0xFFDDE2FB)
val UpdateHint = Color(0xFF9AA5A0)
val HighlightBg = Color(0xFFE8EBFD)
val Outline = Color(0xFFE3E4E8)
val Warning = Color(0xFFE37318)
val Error = Color(0xFFD54941)
val Surface = Color(0xFFFFFFFF)

/**
 * The getters return the stored value unchanged, so callers need no theme.
 */
@JvmName("errorColor") fun getError(): Color = Error
@JvmName("surfaceColor") fun getSurface(): Color = Surface
@JvmName("onSurfaceColor") fun getOnSurface(): Color = OnSurface

// Lower-case spellings that callers import.
val brandGreen: Color @Composable get() = BrandGreen
val heat1 = Heat1
val heat2 = Heat2
val heat3 = Heat3
@get:JvmName("meshDirectColor") val meshDirect = MeshDirect
@get:JvmName("meshRelayColor") val meshRelay = MeshRelay
@get:JvmName("recordRedColor") val recordRed = RecordRed
@get:JvmName("scrimColor") val scrim = Scrim
val bubbleShape = BubbleShape
/** The theme's onSurface and outline, so code cards follow the preset and dark mode. */
@get:JvmName("onSurfaceScheme") val onSurface: Color @Composable get() = MaterialTheme.colorScheme.onSurface
@get:JvmName("outlineScheme") val outline: Color @Composable get() = MaterialTheme.colorScheme.outline
@get:JvmName("updateBgColor") val updateBg = UpdateBg
@get:JvmName("updateTextColor") val updateText = UpdateText
@get:JvmName("updateChipBgColor") val updateChipBg = UpdateChipBg
@get:JvmName("updateTrackColor") val updateTrack = UpdateTrack
@get:JvmName("updateHintColor") val updateHint = UpdateHint
