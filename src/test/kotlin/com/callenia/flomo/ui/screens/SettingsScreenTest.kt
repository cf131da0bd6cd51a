/*
 * The settings hub under Robolectric: each hub row opens its page through the sink; dark mode,
 * theme preset, radius and UI mode chips change what FlomoTheme draws (wired as MainActivity does);
 * the code font dialog lists the device's monospace fonts.
 */
package com.callenia.flomo.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import android.content.Context
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.StubServer
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.net.pb.stores.UpdatesStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.components.CodeFonts
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.plugin.UiMode
import com.callenia.flomo.ui.plugin.UiModePrefs
import com.callenia.flomo.ui.theme.FlomoTheme
import com.callenia.flomo.ui.theme.RadiusLevel
import com.callenia.flomo.ui.theme.UiPrefs
import com.callenia.flomo.ui.theme.toShapes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.graphics.fonts.Font
import android.graphics.fonts.SystemFonts
import androidx.compose.ui.text.font.FontFamily
import java.io.File

/**
 * Each test builds a fresh activity through open(), which loads UiPrefs and then draws
 * SettingsScreen inside FlomoTheme. While it draws, open() copies the theme's background, primary
 * colour and shapes into fields, so assertions check what the theme resolved, not only the saved
 * setting. Clicks go through click(), and every navigation request the screen sends is appended to
 * events. The font test swaps in the DeviceFonts shadow so CodeFonts sees real font files. The
 * update test writes a release to StubServer over plain HTTP before it opens the screen.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Collects each NavEvent the screen sends, in order; hubRowsOpenTheirPages casts every entry
     * to OpenPage, so any other kind of event fails that test.
     */
    private val events = mutableListOf<NavEvent>()
    /**
     * These three fields are written from inside the composition each time FlomoTheme's content
     * recomposes, so they hold the values from the latest frame; they stay Unspecified or null
     * until the first composition.
     */
    private var bg = Color.Unspecified
    private var primary = Color.Unspecified
    private var shapes: Shapes? = null

    /**
     * UiPrefs.load runs before setContent so the first frame already reads the saved preferences.
     * darkTheme is recomputed from UiPrefs.darkMode on each recomposition: 2 gives true, any other
     * value gives false. The dark-mode choice from SettingsScreen is stored through
     * UiPrefs.setDarkMode.
     */
    private fun open(): ComponentActivity {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        UiPrefs.load(act)
        val repo = MemoRepo.get(act)
        act.setContent {
            FlomoTheme(darkTheme = UiPrefs.darkMode == 2) {
                bg = MaterialTheme.colorScheme.background
                primary = MaterialTheme.colorScheme.primary
                shapes = MaterialTheme.shapes
                SettingsScreen(repo, NavSink { events += it }, UiPrefs.darkMode) { UiPrefs.setDarkMode(act, it) }
            }
        }
        return act
    }

    /**
     * Scrolls each row into view before clicking, because rows can lie below the small test
     * screen. onNodeWithText fails unless exactly one node has the label, so each label passed
     * here must be unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Eight labels are clicked but only seven pages are expected. By position, the fourth label
     * ("高级功能") must add no event, and the other pages must arrive in click order.
     */
    @Test fun hubRowsOpenTheirPages() {
        open()
        listOf("云同步", "WebDAV 备份", "模型与服务", "高级功能", "Agent 控制台", "微信 Bot", "回收站", "记录热力").forEach(::click)
        val pages = events.map { (it as NavEvent.OpenPage).page }
        assertEquals(listOf(Page.CloudSync, Page.WebDav, Page.Providers, Page.Agent, Page.Ilink, Page.Trash, Page.Heat), pages)
    }

    /**
     * The order matters. "浅色" is picked first so the background starts from a known mode. The
     * preset is checked under "浅色" again, so primary is read from the preset's light scheme.
     */
    @Test fun appearanceChangesWhatIsDrawn() {
        val act = open()
        click("浅色"); compose.waitForIdle()
        assertEquals(Color(0xFFF9F9F9), bg)
        click("深色"); compose.waitForIdle()
        // 2 is the same darkMode value that open() turns into darkTheme = true.
        assertEquals(2, UiPrefs.darkMode)
        assertEquals(Color(0xFF0F0F0F), bg)

        click("DS 蓝"); compose.waitForIdle()
        assertEquals("ds_blue", UiPrefs.themeId)
        click("浅色"); compose.waitForIdle()
        assertEquals(Color(0xFF426EFE), primary)

        click("圆润"); compose.waitForIdle()
        // Only the large shape is compared with the shapes that RadiusLevel.ROUND produces.
        assertEquals(RadiusLevel.ROUND.toShapes().large, shapes?.large)

        click(UiMode.WECHAT.label); compose.waitForIdle()
        assertEquals(UiMode.WECHAT, UiModePrefs.mode)
        // Overwrites the mode in memory and then reloads it from storage, so the check passes only
        // if WECHAT was saved, not just held in memory.
        UiModePrefs.mode = UiMode.CHAT
        UiModePrefs.load(act)
        assertEquals(UiMode.WECHAT, UiModePrefs.mode)
    }

    /** The device's fonts: Robolectric's SystemFonts lists none, so list the files its native runtime ships. */
    @Implements(value = SystemFonts::class, isInAndroidSdk = false)
    class DeviceFonts : org.robolectric.shadows.ShadowNativeSystemFonts() {
        /**
         * Replaces SystemFonts.getAvailableFonts with every ".ttf" file in the directory named by
         * the system property "robolectric.nativeruntime.fontdir". Files with other extensions are
         * skipped. The !! fails if the property is unset or the directory cannot be listed.
         */
        companion object {
            @JvmStatic @Implementation fun getAvailableFonts(): Set<Font> =
                File(System.getProperty("robolectric.nativeruntime.fontdir")!!).listFiles()!!
                    .filter { it.name.endsWith(".ttf") }.map { Font.Builder(it).build() }.toSet()
        }
    }

    /**
     * Native graphics mode runs Robolectric's native runtime, which provides the font directory
     * that DeviceFonts reads.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [DeviceFonts::class])
    @Test fun codeFontListShowsMonospaceFonts() {
        val act = open()
        val fonts = CodeFonts.candidates(act)
        // Each candidate pairs a font path (first) with a label (second). The list starts with the
        // system default monospace entry, followed by the two monospace files found.
        assertEquals(listOf("系统默认等宽", "CutiveMono", "DroidSansMono"), fonts.map { it.second })
        click("代码字体")
        click("DroidSansMono")
        // fonts[2] is the DroidSansMono entry, so picking it in the dialog must save that entry's
        // path.
        assertEquals(fonts[2].first, UiPrefs.codeFontPath)
        assertTrue(CodeFonts.family() != FontFamily.Monospace)
        // Sets the code font back to empty, so the UiPrefs value changed by this test does not
        // stay set.
        UiPrefs.setCodeFont(act, "")
    }

    /**
     * The server URL and the update manifest URL are both pointed at StubServer before the screen
     * opens. The release is written first, so the update check has something to find.
     */
    @Test fun updateCheckRunsAgainstTheStandIn() {
        StubServer().use { s ->
            val ctx = RuntimeEnvironment.getApplication()
            SyncConfig.saveServerUrl(ctx, s.base); PbSdk.reset()
            ctx.getSharedPreferences(UpdatesStore.PREFS, Context.MODE_PRIVATE).edit()
                .putString(UpdatesStore.KEY_MANIFEST_URL, "${s.base}/releases/manifest.json").commit()
            val http = OkHttpClient()
            val login = """{"identity":"admin@flomo.test","password":"admin-pass-1"}""".toRequestBody("application/json".toMediaType())
            // Signs in as superuser; the token is read from the "token" field of the JSON reply.
            val token = http.newCall(Request.Builder().url("${s.base}/api/collections/_superusers/auth-with-password").post(login).build())
                .execute().use { JSONObject(it.body!!.string()).getString("token") }
            // Publishes a release with version name 9.9.0 and code 990, carrying an 8-byte
            // all-zero file as the apk.
            val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("versionName", "9.9.0")
                .addFormDataPart("versionCode", "990").addFormDataPart("published", "true")
                .addFormDataPart("apk", "flomo.apk", ByteArray(8).toRequestBody("application/octet-stream".toMediaType())).build()
            // The reply is closed without checking its status, so a failed upload shows up only as
            // the wait below timing out.
            http.newCall(Request.Builder().url("${s.base}/api/collections/app_releases/records").header("Authorization", token).post(form).build()).execute().close()
            open()
            click("检查更新")
            // Polls for up to 10 s. onAllNodesWithText is used so that finding no node yet is not
            // an error; after the timeout, waitUntil throws.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("v9.9.0").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
