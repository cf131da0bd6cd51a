/*
 * Uploads a memo's attached images and reports the resulting URLs through a single Done event,
 * after all reading and uploading finish on the IO dispatcher.
 */
package com.callenia.flomo.ui

import android.content.Context
import android.net.Uri
import com.callenia.flomo.data.Memo
import com.callenia.flomo.net.pb.PbSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadImages(
    context: Context,
    memo: Memo,
    onEvent: (UploadEvent) -> Unit
) {
    val urls = withContext(Dispatchers.IO) {
        val list = ArrayList<String>()
        val sdk = PbSdk.get(context)
        for (uriStr in memo.imagesUris) {
            // A failure on any one image is swallowed, so Done lists only successes; three URIs
            // with one unreadable yield two URLs.
            try {
                val uri = Uri.parse(uriStr)
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) {
                    // Uses the name img when the URI has no last path segment.
                    val url = sdk.memoFiles.upload(bytes, uri.lastPathSegment ?: "img", memo.id.toLong())
                    list.add(url)
                }
            } catch (_: Throwable) { /* skip */ }
        }
        list
    }
    onEvent(UploadEvent.Done(urls))
}
