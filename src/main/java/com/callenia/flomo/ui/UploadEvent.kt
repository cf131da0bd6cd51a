/*
 * Results of uploadImages; Done carries the URLs of the images that uploaded successfully.
 */
package com.callenia.flomo.ui

sealed interface UploadEvent {
    data class Done(val urls: List<String>) : UploadEvent
}
