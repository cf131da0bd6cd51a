/*
 * App update: the release published on the stand-in is found through the manifest URL setting,
 * downloaded, verified (size, SHA-256) and offered for install; a package whose SHA-256 does not
 * match is refused with that reason.
 */
package com.callenia.flomo.ui.components

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.StubServer
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.net.pb.stores.UpdatesStore
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The test talks to the server in two ways: directly over HTTP to publish releases as a superuser,
 * and through the app's own update check and download path.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * Used only by publish. The app's update path does not go through this client.
     */
    private val http = OkHttpClient()

    /**
     * Logs in as a superuser, then creates an app_releases record with the apk attached as a file
     * part. sha256 and size are ordinary form fields, so the caller can declare a digest that does
     * not describe the uploaded bytes.
     */
    private fun publish(s: StubServer, version: String, code: Int, apk: ByteArray, sha: String) {
        val login = """{"identity":"admin@flomo.test","password":"admin-pass-1"}""".toRequestBody("application/json".toMediaType())
        // The token is read from the "token" field of the JSON reply and sent back as the raw
        // Authorization header value, with no scheme prefix.
        val token = http.newCall(Request.Builder().url("${s.base}/api/collections/_superusers/auth-with-password").post(login).build())
            .execute().use { JSONObject(it.body!!.string()).getString("token") }
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("versionName", version).addFormDataPart("versionCode", "$code")
            .addFormDataPart("notes", "修复若干问题").addFormDataPart("published", "true")
            .addFormDataPart("sha256", sha).addFormDataPart("size", "${apk.size}")
            .addFormDataPart("apk", "flomo.apk", apk.toRequestBody("application/vnd.android.package-archive".toMediaType())).build()
        // The response is closed without checking its status. A publish that failed only shows up
        // later, when check returns the wrong versionName.
        http.newCall(Request.Builder().url("${s.base}/api/collections/app_releases/records").header("Authorization", token).post(form).build()).execute().close()
    }

    /**
     * Runs the app's check and asserts which release it found. It then starts the download and
     * waits for the progress callback to leave 0..100 or for 10 s to pass, and returns the newest
     * notification.
     */
    private fun downloadAndWait(ctx: Context, version: String): Notification {
        val rel = runBlocking { PbSdk.get(ctx).updates.check(ctx) }
        assertNotNull(rel); rel!!
        assertEquals(version, rel.versionName)
        var progress = 0
        downloadApk(ctx, rel) { progress = it }
        val deadline = System.currentTimeMillis() + 10_000
        // Progress values inside 0..100 keep the loop going. Idling the main looper on each pass
        // lets callbacks posted to the main thread run and update progress.
        while (progress in 0..100 && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // last() throws if nothing was posted, so a download that never finished fails here.
        return shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.last()
    }

    @Test fun checkDownloadVerifyAndRefuseBadChecksum() {
        StubServer().use { s ->
            val ctx = RuntimeEnvironment.getApplication()
            // The server URL is saved before PbSdk.reset. Both happen before PbSdk.get is first
            // called in downloadAndWait.
            SyncConfig.saveServerUrl(ctx, s.base); PbSdk.reset()
            // commit writes synchronously, so the manifest URL is stored before check reads the
            // preferences.
            ctx.getSharedPreferences(UpdatesStore.PREFS, Context.MODE_PRIVATE).edit()
                .putString(UpdatesStore.KEY_MANIFEST_URL, "${s.base}/releases/manifest.json").commit()
            // The package is 4 + 4000 = 4004 bytes. The filler counts 0..255 over and over as it
            // wraps through toByte.
            val apk = byteArrayOf(0x50, 0x4B, 3, 4) + ByteArray(4000) { it.toByte() }
            // Lowercase hex of the 32-byte digest, 64 characters. "%02x" keeps leading zeros so
            // that every byte gives exactly two characters.
            val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

            // The published size is apk.size, so the size check passes and the only thing being
            // tested is the digest.
            publish(s, "9.9.0", 990, apk, sha)
            val ok = downloadAndWait(ctx, "9.9.0")
            assertEquals("更新 v9.9.0 下载完成", ok.extras.getString(Notification.EXTRA_TITLE))

            // The same bytes are published again with a higher versionName and versionCode, and
            // check is expected to return this release. Only the declared sha256 differs, so the
            // failure title and text must come from the digest check.
            publish(s, "9.9.1", 991, apk, "0".repeat(64))
            val bad = downloadAndWait(ctx, "9.9.1")
            assertEquals("更新 v9.9.1 下载失败", bad.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("SHA-256 不符", bad.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        }
    }
}
