/*
 * The workspace artifacts page against the stand-in sync server (stubs/pbstub, collection
 * agent_cloud_files): a file picked through the page's upload button is uploaded and listed, a tap
 * in the list downloads it into the local cache, and a long press in the grid selects it for the
 * selection bar's remote delete.
 */
package com.callenia.flomo.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.data.MeshArtifactStore
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.StubServer
import com.callenia.flomo.ui.nav.NavEvent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The test goes through one sequence: upload, list, download, select, remote delete, back. Each
 * step waits on text in the UI and then checks the artifact store or the files on disk.
 */
@RunWith(RobolectricTestRunner::class)
class ArtifactsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so the application context is fetched on each use rather than held in a field.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Polls the semantics tree for up to 8 s. waitUntil throws on timeout, so every waitText call
     * is also an assertion.
     */
    private fun waitText(t: String) = compose.waitUntil(8000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * use closes the server when the block ends, including when an assertion fails.
     */
    @Test fun uploadListDownloadDelete() = StubServer().use { s ->
        SyncConfig.save(ctx, s.base, "admin@flomo.test", "admin-pass-1", false)
        // Collects every NavEvent the screen sends. The final assertion requires that it holds
        // exactly one Back.
        val events = mutableListOf<NavEvent>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ArtifactsScreen(onEvent = { events += it }) }
        // The empty state has to appear first, which shows that the initial remote listing
        // finished before the upload starts.
        waitText("暂无文件")

        val picked = File(ctx.cacheDir, "picked").apply { writeText("工作区笔记") }
        compose.onNodeWithText("上传").performClick()
        compose.waitForIdle()
        // The upload button must start an activity for result. The shadow records that start, and
        // receiveResult answers it with RESULT_OK and the file's Uri, as a picker would.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The file on disk is named "picked" but is listed as "upload.bin", so the screen chooses
        // the remote key itself.
        waitText("upload.bin")
        // single() also asserts that the "filebridge" store holds exactly one artifact.
        val art = runBlocking { MeshArtifactStore.list("filebridge") }.single()
        assertEquals("upload.bin", art.key)

        // In the list view a tap downloads the file. The text check below reads the copy at
        // filesDir/mesh_artifacts/filebridge/upload.bin.
        compose.onNodeWithText("upload.bin").performClick()
        waitText("已下载")
        assertEquals("工作区笔记", File(ctx.filesDir, "mesh_artifacts/filebridge/upload.bin").readText())

        // The grid shows the same files; a long press there selects.
        compose.onNodeWithText("网格").performClick()
        waitText("upload.bin")
        // In the grid a long press selects instead of opening, which brings up the "删除云端" action
        // used next.
        compose.onNodeWithText("upload.bin").performTouchInput { longClick() }
        compose.onNodeWithText("删除云端").performClick()
        waitText("暂无文件")
        // The remote store must be empty as well, not just the screen.
        assertTrue(runBlocking { MeshArtifactStore.list("filebridge") }.isEmpty())

        compose.onNodeWithContentDescription("返回").performClick()
        // Comparing the whole list makes sure no other navigation event was sent during the test.
        assertEquals(listOf<NavEvent>(NavEvent.Back), events)
    }
}
