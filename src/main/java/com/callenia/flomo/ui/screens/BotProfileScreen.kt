/*
 * The bot's own profile page: opens the "flomo" contact (seeding the default contacts first when
 * it is missing) in the shared contact profile editor.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.callenia.flomo.agent.bridge.seedContacts
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink

/** 机器人资料：编辑 flomo 自身的联系人资料。 */
@Composable
fun BotProfileScreen(sink: NavSink) {
    val context = LocalContext.current
    val bot = remember { mutableStateOf<AgentContactEntity?>(null) }
    LaunchedEffect(Unit) {
        AgentContactStore.init(context)
        if (AgentContactStore.all().none { it.name == "flomo" }) seedContacts(context)
        bot.value = AgentContactStore.all().firstOrNull { it.name == "flomo" }
    }
    ContactProfileEditor(bot, title = "机器人资料", onBack = { sink.on(NavEvent.Back) })
}
