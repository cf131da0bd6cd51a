/*
 * Shows the capture editor in a modal bottom sheet and connects its save and dismiss callbacks to
 * local storage, a cloud push and navigation. Two effects follow the sheet state: one expands the
 * sheet when the keyboard appears, and the other passes the sheet's vertical offset to
 * SheetBlurBridge. Saving a new memo adds it to the repo, launches the push and an optional image
 * upload on the caller's scope, then dismisses without waiting for them. Saving an edit only
 * dismisses.
 */
package com.callenia.flomo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.CaptureSheet
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.screens.CaptureScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Modal bottom sheet that hosts the capture editor.
 *
 * - [sheet] is the currently active request.
 * - [sink] receives [NavEvent.DismissCapture] when the user drops the sheet.
 * - [scope] is used to fire the cloud Push (`syncToCloud`) when a fresh
 *   memo is saved.
 *
 * Save semantics:
 *   1. `repo.add(memo)` stores the memo locally.
 *   2. The sheet is dismissed.
 *   3. A background coroutine on [scope] runs `repo.syncToCloud()`.
 *      - If that throws we just show a tip — the memo is already stored
 *        locally, so no rollback is needed.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CaptureSheetHost(
    repo: MemoRepo,
    sheet: CaptureSheet,
    sink: NavSink,
    scope: CoroutineScope,
) {
    // skipPartiallyExpanded = false lets the sheet rest half open until the keyboard effect below
    // expands it.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Read during composition because the save lambda runs outside composition and needs the
    // context for PbSdk and uploadImages.
    val ctx = LocalContext.current
    // When the IME opens (user focused the editor), force-expand the sheet
    // so the input gets full keyboard-aware room.
    val imeVisible = WindowInsets.isImeVisible
    LaunchedEffect(imeVisible) {
        // Keyed on imeVisible, so the effect restarts each time the keyboard shows or hides.
        // Hiding does nothing, and any exception from expand is swallowed.
        if (imeVisible) runCatching { state.expand() }
    }
    // Stream the sheet's continuous offset into the blur bridge so the
    // wallpaper behind it follows the user's drag and the expand/collapse
    // animation. `requireOffset()` returns the animated Y in pixels, and throws until the sheet
    // has been laid out once: until then nothing is passed on.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector runs for the sheet's whole lifetime. Each new offset
        // replaces the provider with a lambda that returns that value, so the bridge reads the
        // latest one.
        snapshotFlow { runCatching { state.requireOffset() }.getOrNull() }.collect { y ->
            if (y != null) SheetBlurBridge.progressProvider = { y }
        }
    }
    val bgColor = MaterialTheme.colorScheme.background
    // An outside tap or swipe and the editor's own onDismiss both send DismissCapture. Each lambda
    // is remembered per sink, so it stays the same object across recompositions.
    ModalBottomSheet(
        onDismissRequest = remember(sink) { { sink.on(NavEvent.DismissCapture) } },
        sheetState = state,
        containerColor = bgColor,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        modifier = Modifier.fillMaxHeight(),
    ) {
        Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
        ) {
            // Empty full-width row above the editor.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 4.dp)
                    .height(22.dp),
            )
            // The positional argument gets sheet.memo only for a new capture, and editing gets it
            // only when sheet.edit is true. At most one of the two is non-null.
            CaptureScreen(
                repo = repo,
                onDismiss = remember(sink) { { sink.on(NavEvent.DismissCapture) } },
                onSave = remember(sheet, repo, scope, ctx, sink) { { memo: Memo ->
                    // Edits are kept local-only.
                    if (!sheet.edit) {
                        // Called directly in the callback, before either coroutine is launched.
                        repo.add(memo)
                        // Fire-and-forget cloud push. If it errors, show a quiet
                        // tip — the memo is already stored on this device.
                        scope.launch {
                            // runCatching turns any throwable from syncToCloud into this tip. A
                            // successful push shows nothing.
                            runCatching { repo.syncToCloud() }.onFailure {
                                TopTip.show("笔记已保存到本机；云端暂不可达，恢复后自动补推", false)
                            }
                        }
                        // Image upload only when the user is signed in; a failed
                        // login check counts as logged out.
                        if (memo.imagesUris.isNotEmpty()) {
                            val loggedIn = runCatching {
                                PbSdk.get(ctx).users.loggedIn
                            }.getOrDefault(false)
                            // When the user is not logged in, no upload coroutine is started and
                            // no tip appears.
                            if (loggedIn) {
                                scope.launch {
                                    // Runs in its own coroutine, separate from the sync coroutine,
                                    // so the two may finish in either order.
                                    uploadImages(ctx, memo) { ev ->
                                        when (ev) {
                                            is UploadEvent.Done -> if (ev.urls.isNotEmpty()) {
                                                // Only a Done event with at least one URL shows this
                                                // tip. A Done event with no URLs, and every other
                                                // event type, are ignored.
                                                TopTip.show("已上传图片到云端")
                                            }
                                            else -> Unit
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached for both new memos and edits, right after any coroutines are
                    // launched, so the sheet closes without waiting for the push or the upload.
                    sink.on(NavEvent.DismissCapture)
                } },
                sheet.memo?.takeUnless { sheet.edit },
                editing = sheet.memo?.takeUnless { !sheet.edit },
                isOverlay = true,
            )
        }
    }
}
