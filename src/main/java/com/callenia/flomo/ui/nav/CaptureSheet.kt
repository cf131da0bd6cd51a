package com.callenia.flomo.ui.nav

import com.callenia.flomo.data.Memo

/** The capture editor overlay, optionally holding a [memo]; [edit] marks an edit of it. */
data class CaptureSheet(val memo: Memo? = null, val edit: Boolean = false)
