/*
 * Lets each UI mode supply its own composable home and agent-chat screens, both given a NavSink
 * for navigation events, and report which UiMode it serves.
 */
package com.callenia.flomo.ui.plugin;

import androidx.compose.runtime.Composer;

import com.callenia.flomo.data.MemoRepo;
import com.callenia.flomo.ui.nav.NavSink;

import kotlin.jvm.functions.Function0;

public interface UiModePlugin {
    void AgentChatContent(NavSink navSink, Function0 onBack, Composer composer, int changed);

    void HomeContent(MemoRepo memoRepo, NavSink navSink, String first, String second, Function0 onAction, Composer composer, int changed);

    UiMode getMode();
}
