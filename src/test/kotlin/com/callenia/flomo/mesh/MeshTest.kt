/*
 * The mesh jobs through the app's own code: VPN start/stop through the EasyTier stand-in
 * (stubs/easytier), memo sync between two app databases over the mesh HTTP server on loopback
 * (the peer's address taken from the routes), the hub pull that imports and then updates, and the
 * X-Mesh-Token check, and the mesh screen's switches (start, periodic sync). "Device A" serves from MemoRepo's database; the test then points
 * FlomoDatabase at a second database file, "device B", which SyncClient writes into.
 */
package com.callenia.flomo.mesh

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import com.callenia.flomo.ui.screens.MeshScreen
import androidx.room.Room
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.MemoEntity
import com.callenia.flomo.data.MemoRepo
import fi.iki.elonen.NanoHTTPD
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val dbField = FlomoDatabase::class.java.getDeclaredField("inst").apply { isAccessible = true }

    @Before fun fresh() {
        // Robolectric does not start manifest providers; this is the manifest's WorkManager start.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java, "com.callenia.flomo.androidx-startup")
        for (c in listOf(MemoRepo::class.java, FlomoDatabase::class.java))
            c.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
    }

    @After fun stopMesh() = MeshController.stop(ctx)

    /** Device A: the memo it shares (through MemoRepo's database). */
    private fun deviceA(title: String, key: String): FlomoDatabase {
        val a = FlomoDatabase.get(ctx)
        runBlocking { a.memoDao().insert(MemoEntity(0, title, "正文 $title", null, "读书", 0, 0, "刚刚", 1_700_000_000_000, cloudKey = key)) }
        MemoRepo.get(ctx)
        return a
    }

    /** From here on the app's FlomoDatabase is device B's. */
    private fun switchToDeviceB(): FlomoDatabase =
        Room.databaseBuilder(ctx, FlomoDatabase::class.java, "device-b.db").build().also { dbField.set(null, it) }

    private fun config(peers: List<String>, hub: String = "") = MeshConfig.load(ctx).copy(
        virtualIp = "10.144.0.1/24", hostname = "phone-a", peers = peers, hubAddr = hub, httpPort = 28890,
    ).also { MeshConfig.save(ctx, it) }

    @Test fun startSyncOverMeshAndStop() = runBlocking {
        deviceA("来自对端的卡片", "k-peer-1")
        val b = switchToDeviceB()
        val cfg = config(listOf("tcp://127.0.0.1:28890"))

        assertNull(MeshController.start(ctx, cfg))
        // Accepted is not running yet: the poll moves it on once the engine reports RUNNING.
        withTimeout(5000) { MeshController.status.first { it.engine == "RUNNING" } }
        // RUNNING is shown just before the sync server that RUNNING starts is listening; refresh
        // once it is, so the peer on that port reads as reachable.
        withTimeout(5000) { while (runCatching { URL("http://127.0.0.1:28890/api/manifest").readText() }.isFailure) delay(50) }
        MeshController.refresh()
        val state = withTimeout(5000) { MeshController.status.first { it.state.peers.isNotEmpty() } }.state
        assertEquals("127.0.0.1", state.peers.single().virtualIp)
        assertTrue(state.peers.single().direct)
        assertEquals(listOf("10.144.0.1", "127.0.0.1"), state.routes.map { it.virtualIp })
        assertEquals("10.144.0.1", MeshController.selfVirtualIp())

        // The pull goes to the peer's virtual IP from the routes, on the mesh port. Reaching RUNNING
        // launches a sync that may run before the routes are read, so one more runs if the memo is
        // not in within a second; the memo comes in once.
        if (withTimeoutOrNull(1000) { b.memoDao().getAllFlow().first { l -> l.any { it.cloudKey == "k-peer-1" } } } == null) SyncClient.syncAllPeers(ctx)
        val got = b.memoDao().getAllFlow().first().single { it.cloudKey == "k-peer-1" }
        assertEquals("来自对端的卡片", got.title)
        assertEquals("来自 mesh:phone-a", got.timeText)
        assertEquals(0, SyncClient.syncAllPeers(ctx))

        MeshController.stop(ctx)
        assertEquals("IDLE", MeshController.status.value.engine)
        assertTrue(runCatching { URL("http://127.0.0.1:28890/api/manifest").readText() }.isFailure)
        // A config the engine refuses gives ERROR and the reason.
        assertTrue(MeshController.start(ctx, cfg.copy(virtualIp = "10.144.0.1")) != null)
        assertEquals("ERROR", MeshController.status.value.engine)
    }

    @Test fun hubPullImportsThenUpdates() = runBlocking {
        val a = deviceA("知识文档", "k-doc-1")
        val port = ServerSocket(0).use { it.localPort }
        val hub = MeshSyncServer(ctx, port).apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
        try {
            val b = switchToDeviceB()
            config(emptyList(), hub = "127.0.0.1:$port")
            val first = MeshSyncEngine.pullFromHub(ctx)
            assertTrue(first.error, first.success)
            assertEquals(1 to 0, first.imported to first.updated)
            val row = b.memoDao().getAllFlow().first().single { it.cloudKey == "k-doc-1" }
            assertEquals("知识库,读书", row.tags)
            assertEquals("来自知识库:phone-a", row.timeText)

            val doc = a.memoDao().getAllFlow().first().single { it.cloudKey == "k-doc-1" }
            a.memoDao().update(doc.copy(body = "改过的正文"))
            val second = MeshSyncEngine.pullFromHub(ctx)
            assertEquals(0 to 1, second.imported to second.updated)
            assertEquals("改过的正文", b.memoDao().getById(row.id.toInt())!!.body)
            assertEquals(0, MeshSyncEngine.pullFromHub(ctx).updated)
        } finally { hub.stop() }
        config(emptyList(), hub = "127.0.0.1:1")
        assertTrue(!MeshSyncEngine.pullFromHub(ctx).success)
    }

    @Test fun screenStartsMeshAndPeriodicSwitchSchedules() {
        config(listOf("tcp://127.0.0.1:28890")).let { MeshConfig.save(ctx, it.copy(autoSync = false)) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MeshScreen() }
        compose.onAllNodes(isToggleable())[0].performClick()
        // No VPN consent yet: the system dialog is asked for; the user allows it.
        compose.waitForIdle()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        compose.waitUntil(5000) { MeshController.status.value.engine == "RUNNING" }
        compose.onNodeWithText("已连接", substring = true).assertExists()
        fun periodic() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("flomo_mesh_sync").get()
            .map { it.state }
        assertTrue(periodic().none { it == WorkInfo.State.ENQUEUED })
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(MeshConfig.load(ctx).hubAuto)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), periodic())
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitForIdle()
        assertEquals(listOf(WorkInfo.State.CANCELLED), periodic())
    }

    @Test fun wrongMeshTokenRefused() {
        deviceA("卡片", "k-1")
        val cfg = config(emptyList())
        MeshSyncServerManager.ensureStarted(ctx)
        try {
            fun post(token: String) = (URL("http://127.0.0.1:28890/api/manifest").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"; setRequestProperty("X-Mesh-Token", token); responseCode
            }
            assertEquals(403, post("wrong"))
            assertEquals(200, post(cfg.apiToken))
            assertTrue(URL("http://127.0.0.1:28890/api/manifest").readText().contains("k-1"))
        } finally { MeshSyncServerManager.stop() }
    }
}
