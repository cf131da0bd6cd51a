/*
 * WebDAV jobs against a real server: Debian's `rclone serve webdav` on a temporary folder on
 * loopback, with a user and password. The directory check (checkWebDavDirectory) and the backup
 * (backupToWebDav over MemoRepo and WebDavConfig) are run as the settings page runs them.
 */
package com.callenia.flomo.net

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.WebDavConfig
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.screens.settings.backupToWebDav
import com.callenia.flomo.ui.screens.settings.checkWebDavDirectory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class WebDavBackupTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own temporary folder.
     */
    private val root: File = Files.createTempDirectory("dav").toFile()
    private lateinit var server: Process
    private lateinit var url: String

    @Before fun startRclone() {
        // A free loopback port is taken for rclone to serve on.
        val port = ServerSocket(0).use { it.localPort }
        url = "http://127.0.0.1:$port"
        // rclone serves the temporary folder over WebDAV with basic auth, user flomo, and its
        // output goes to a log file beside the folder.
        server = ProcessBuilder("rclone", "serve", "webdav", root.path, "--addr", "127.0.0.1:$port",
            "--user", "flomo", "--pass", "secret").redirectErrorStream(true)
            .redirectOutput(File(root.parentFile, "rclone-$port.log")).start()
        val until = System.currentTimeMillis() + 10_000
        // The server is counted as up once a TCP connect succeeds, with a 10 second limit.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < until) { "rclone did not start" }
            Thread.sleep(100)
        }
        // The singletons are reset so that each test's MemoRepo opens a fresh database.
        for (c in listOf(MemoRepo::class.java, FlomoDatabase::class.java))
            c.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The folder is deleted only after rclone has exited.
     */
    @After fun stopRclone() { server.destroy(); server.waitFor(); root.deleteRecursively() }

    /**
     * busy starts true, and checkWebDavDirectory must set it back to false. The helper returns the
     * tip that the check leaves.
     */
    private fun check(u: String, user: String, pwd: String): TopTip.Tip = runBlocking {
        val busy = mutableStateOf(true)
        checkWebDavDirectory(mutableStateOf(u), mutableStateOf(user), mutableStateOf(pwd), busy)
        assertFalse(busy.value)
        TopTip.current!!
    }

    @Test fun checkCreatesAMissingDirectoryAcceptsAnExistingOneAndReportsFailures() {
        // The at field is set to 0 before comparing, so the tip's timestamp is ignored. This first
        // check has to create flomo/backup.
        assertEquals(TopTip.Tip("已保存，备份目录可用", true, 0), check(url, "flomo", "secret").copy(at = 0))
        assertTrue(File(root, "flomo/backup").isDirectory)
        // When the directory already exists, the check still succeeds.
        assertTrue(check(url, "flomo", "secret").ok)
        val failed = "已保存，但目录创建失败（检查地址/账号/密码）"
        // A wrong password and an empty URL give the same failure tip.
        assertEquals(failed to false, check(url, "flomo", "wrong").let { it.text to it.ok })
        assertEquals(failed to false, check("", "flomo", "secret").let { it.text to it.ok })
        // an empty URL leaves the WebDAV settings unconfigured
        WebDavConfig.save(ctx, " ", "flomo", "secret")
        assertFalse(WebDavConfig.isConfigured)
    }

    @Test fun passwordIsKeptEncryptedAndReadBackOnAttach() {
        WebDavConfig.save(ctx, url, "flomo", "secret")
        // The raw text of every shared-preferences file is read, and the plain password must not
        // appear in it.
        val stored = File(ctx.dataDir, "shared_prefs").listFiles()!!.joinToString { it.readText() }
        assertFalse(stored.contains("secret"))
        // Clearing hydrated makes attach read the settings from storage again rather than keep the
        // values already in memory.
        WebDavConfig::class.java.getDeclaredField("hydrated").apply { isAccessible = true }.set(WebDavConfig, false)
        WebDavConfig.attach(ctx)
        assertEquals(Triple(url, "flomo", "secret"), Triple(WebDavConfig.url, WebDavConfig.user, WebDavConfig.password))
    }

    @Test fun backupWritesTheMemosAsMarkdown() = runBlocking {
        val repo = MemoRepo.get(ctx)
        // Wait until the three first-start samples are in.
        repo.allMemos.first { it.size == 3 }
        val busy = mutableStateOf(true)
        // A wrong password makes the backup fail with a tip telling the user to save and test
        // first.
        WebDavConfig.save(ctx, url, "flomo", "wrong")
        backupToWebDav(repo, busy)
        assertEquals("备份失败，请先「保存并测试」" to false, TopTip.current!!.let { it.text to it.ok })

        // A URL with a trailing slash still counts as configured, and the backup succeeds with it.
        WebDavConfig.save(ctx, "$url/", "flomo", "secret")
        assertTrue(WebDavConfig.isConfigured)
        backupToWebDav(repo, busy)
        assertEquals("已备份 3 条到 WebDAV" to true, TopTip.current!!.let { it.text to it.ok })
        val file = File(root, "flomo/backup").listFiles()!!.single()
        // The backup name is flomo_, then eight digits, an underscore, four digits, and .md.
        assertTrue(file.name.matches(Regex("flomo_\\d{8}_\\d{4}\\.md")))
        val text = file.readText()
        // Every memo title must appear in the Markdown file.
        repo.allOnce().forEach { assertTrue(text.contains(it.title)) }
    }
}
