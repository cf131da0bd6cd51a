/*
 * Saves a bitmap (a pairing or login QR code) into the public gallery as a PNG under
 * Pictures/flomo through MediaStore, reporting success as a Boolean instead of throwing.
 */
package com.callenia.flomo.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore

/** 写入相册（MediaStore），Android 版本分支。 */
fun saveBitmapToGallery(context: Context, bitmap: Bitmap): Boolean = try {
    // The millisecond timestamp gives each save a distinct display name.
    val name = "flomo_pairing_${System.currentTimeMillis()}.png"
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH is only put on Android Q and later. Older versions omit it and the image
        // goes to MediaStore's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/flomo")
        }
    }
    // A null insert result ends the save with false before any bytes are written.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return false
    // use closes the stream after PNG compression. PNG is lossless, so the quality value of 100
    // has no effect on the output.
    context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Any exception thrown during insert or write is turned into false by the surrounding try.
    true
} catch (_: Throwable) { false }
