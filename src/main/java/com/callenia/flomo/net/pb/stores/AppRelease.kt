/*
 * Holds one release record, decoded with kotlinx.serialization where absent fields take their
 * defaults, and works out where its APK is downloaded from.
 */
package com.callenia.flomo.net.pb.stores

import kotlinx.serialization.Serializable

/** Mirror of PocketBase `app_releases` record. */
@Serializable
data class AppRelease(
    val id: String,
    val versionName: String,
    val versionCode: Long,
    val notes: String = "",
    val channel: String = "stable",
    val published: Boolean = false,
    val apkFilename: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0,
    /** External download URL override. Blank = use baseUrl + PB file path. */
    val cdnUrl: String = "",
) {
    /**
     * A non-blank cdnUrl wins; otherwise baseUrl "b", id "r1" and apkFilename "a.apk" give
     * "b/api/files/app_releases/r1/a.apk", so baseUrl should lack a trailing slash.
     */
    fun apkPath(baseUrl: String): String =
        if (cdnUrl.isNotBlank()) cdnUrl
        else "$baseUrl/api/files/app_releases/${id}/${apkFilename}"
}
