/*
 * Loads the default contact entries into the agent contact store for the given context.
 */
package com.callenia.flomo.agent.bridge

import android.content.Context
import com.callenia.flomo.agent.contacts.AgentContactStore

/**
 * 种子通讯录导入。
 */
suspend fun seedContacts(ctx: Context) {
    AgentContactStore.seedDefaults(ctx)
}
