/*
 * The pages the app routes between. AppRouter draws one per entry, and the current page's name is
 * saved and restored with Page.valueOf, so the names are stable.
 */
package com.callenia.flomo.ui.nav

enum class Page {
    Home, Tags, Search, Review, Heat, Detail, Trash, Qr, Agent, AgentChat, Ilink, Settings,
    Providers, Account, CloudSync, WebDav, Mesh, Artifacts, BotProfile, Contacts, GroupInfo,
    EndpointMgr,
}
