/*
 * The sync policy block: choosing timed sync saves the policy and queues the periodic sync job
 * (SyncScheduler, WorkManager); choosing manual sync cancels it.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.callenia.flomo.data.SyncPolicy
import com.callenia.flomo.push.SyncScheduler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The test makes sure WorkManager is initialized, draws SyncPolicySection, and picks the timed
 * mode with a 6-hour interval. It then checks the values saved in SyncPolicy and the unique sync
 * job's state, picks manual mode, and checks the state again. states() reads every WorkInfo under
 * the unique name SyncScheduler.WORK and keeps only their states.
 */
@RunWith(RobolectricTestRunner::class)
class SyncPolicySectionTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * get() blocks until WorkManager answers. The list is empty when nothing was ever queued under
     * that name, so the checks can tell "never queued" apart from "cancelled".
     */
    private fun states() = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosForUniqueWork(SyncScheduler.WORK).get().map { it.state }

    @Test fun timedSyncQueuesTheJobAndManualCancelsIt() {
        // androidx.startup's provider starts WorkManager in the app; Robolectric does not run it.
        val ctx = RuntimeEnvironment.getApplication()
        // Initializing WorkManager a second time in the same process throws, so this runs only
        // when no instance exists yet.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SyncPolicySection() }
        compose.onNodeWithText("定时").performClick()
        // Clicked after the timed option; the interval is expected to be saved as 360 minutes.
        compose.onNodeWithText("6 小时").performClick()
        compose.waitForIdle()
        assertEquals(SyncPolicy.MODE_INTERVAL to 360, SyncPolicy.mode to SyncPolicy.intervalMinutes)
        // Exactly one entry is expected, because work under a unique name replaces or keeps a
        // single chain.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states())
        compose.onNodeWithText("仅手动").performClick()
        compose.waitForIdle()
        // The cancelled job stays listed with state CANCELLED instead of disappearing from the
        // list.
        assertEquals(listOf(WorkInfo.State.CANCELLED), states())
    }
}
