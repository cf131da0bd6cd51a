/*
 * The mode registry hands Home and AgentChat to the plugin of the mode UiModePrefs holds, and a
 * stored id that names no mode reads back as the default CHAT.
 */
package com.callenia.flomo.ui.plugin

import org.junit.Assert.assertEquals
import org.junit.Test

class UiModeRegistryTest {
    @Test fun currentFollowsTheStoredMode() {
        for (m in UiMode.entries) {
            UiModePrefs.mode = m
            assertEquals(m, UiModeRegistry.current().mode)
        }
        assertEquals(UiMode.CHAT, UiMode.byId("gone"))
        assertEquals(UiMode.WECHAT, UiMode.byId("wechat"))
    }
}
