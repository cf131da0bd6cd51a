/*
 * Stores the list of online sandboxes from the probe, then the number of artifacts cached locally.
 */
package com.callenia.flomo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callenia.flomo.data.MeshArtifactStore

internal suspend fun refreshSandboxArtifacts(
    context: Context,
    online: MutableState<List<String>>,
    hitCount: MutableState<Int>,
) {
    online.value = MeshArtifactStore.probeSandboxes()
    hitCount.value = MeshArtifactStore.cachedArtifacts(context).size
}
