/*
 * MainActivity's open_acp_e2e start path against the stand-in ACP agent (acp_url on loopback):
 * initialize, a new session and one streamed prompt, reported as PASS in the flomo_acp_e2e log,
 * in a debug build only.
 */
package com.callenia.flomo

import android.content.Intent
import android.content.pm.ApplicationInfo
import com.callenia.flomo.agent.acp.AcpStub
import com.callenia.flomo.data.ProviderConfig
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric runs MainActivity on the JVM, so onCreate reads the intent extras exactly as it
 * would on a device.
 */
@RunWith(RobolectricTestRunner::class)
class AcpE2eStartTest {
    /**
     * use closes the AcpStub process when the body ends, whether the assertion passes or throws.
     */
    @Test fun openAcpE2eReportsPass() = AcpStub().use { stub ->
        val app = RuntimeEnvironment.getApplication()
        // Setting FLAG_DEBUGGABLE makes the app report a debug build, which the open_acp_e2e path
        // requires.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent().putExtra("open_acp_e2e", true).putExtra("acp_url", stub.wsUrl)
        Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // The test polls the flomo_acp_e2e log every 50 ms for up to 20 s until a line contains
        // "E2E RESULT". On timeout the loop just ends and the assertion below fails.
        val end = System.currentTimeMillis() + 20_000
        fun log() = ShadowLog.getLogsForTag("flomo_acp_e2e").joinToString("\n") { it.msg }
        while (!log().contains("E2E RESULT") && System.currentTimeMillis() < end) Thread.sleep(50)
        val out = log()
        // The whole log is the failure message, so a failing run shows every step that was logged.
        assertTrue(out, out.contains("chunks=[echo: 组网联调 ping]") && out.contains("E2E RESULT: PASS"))
    }

    @Test fun releaseBuildIgnoresTheE2eExtras() {
        val app = RuntimeEnvironment.getApplication()
        // This clears only the debuggable bit and keeps the other flags, so the extras below
        // arrive as they would in a release build.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val intent = Intent().putExtra("open_acp_e2e", true).putExtra("acp_url", "ws://127.0.0.1:9")
        Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // A fixed 1.5 s wait gives any start-up work time to run. The test then expects no saved
        // provider profile with id e2e_acp.
        Thread.sleep(1500)
        assertTrue(ProviderConfig.profiles(app).none { it.id == "e2e_acp" })
    }
}
