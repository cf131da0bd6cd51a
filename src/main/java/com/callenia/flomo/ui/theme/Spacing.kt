/*
 * Defines the spacing scale as Dp values: a ladder of sizes from Xxs to Xxl, plus named gaps and
 * paddings. Callers use both the capitalised and the lower-case spelling, so both are here.
 */
package com.callenia.flomo.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val Xxs = 4.dp
    val Xs = 8.dp
    val Sm = 12.dp
    val Md = 16.dp
    val Lg = 24.dp
    val Xl = 32.dp
    val Xxl = 48.dp
    /**
     * componentGap equals Sm at 12 dp and sectionGap equals Lg at 24 dp, but they are separate
     * fields, so changing one leaves the other as it is.
     */
    val componentGap = 12.dp
    val sectionGap = 24.dp
    // Both paddings equal Md at 16 dp and are set on their own, so each can change without
    // moving Md.
    val cardPadding = 16.dp
    val pagePadding = 16.dp

    // Lower-case spellings of the ladder, and the capitalised spelling of sectionGap.
    @get:JvmName("xxsLower") val xxs get() = Xxs
    @get:JvmName("xsLower") val xs get() = Xs
    @get:JvmName("mdLower") val md get() = Md
    @get:JvmName("xlLower") val xl get() = Xl
    @get:JvmName("sectionGapUpper") val SectionGap get() = sectionGap
}
