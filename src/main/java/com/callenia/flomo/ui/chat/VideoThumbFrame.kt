package com.callenia.flomo.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================================================
// VideoThumb —— 媒体抽帧（拿第一帧当缩略图）
// ============================================================================
suspend fun videoThumbFrame(context: Context, uri: Uri): Bitmap? =
    withContext(Dispatchers.IO) { videoFirstFrame(context, uri) }
