/*
 * Process-wide holder for a sheet blur progress provider, defaulting to constant zero.
 */
package com.callenia.flomo.ui

object SheetBlurBridge {
    @Volatile var progressProvider: () -> Float = { 0f }
}
