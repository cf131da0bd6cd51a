/*
 * Takes the memo image at the pager's current page, saves it to the gallery, then passes the
 * Boolean result on to the success or failure tip.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import com.callenia.flomo.data.Memo

/** 保存当前显示的图片到相册并提示 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun saveCurrentImage(context: Context, m: Memo, viewerState: PagerState) {
    val src = m.imagesUris[viewerState.currentPage]
    val ok = saveToGallery(context, src)
    showSaveResult(ok)
}
