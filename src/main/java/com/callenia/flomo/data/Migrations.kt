/*
 * The schema steps of flomo.db from version 1 (memos only) to version 13, one Migration per step.
 * Each step adds the columns (with the DEFAULT '' / 0 the v13 schema keeps) or creates the tables
 * that came with that version, so a database of any older version reaches the schema that
 * FlomoDatabase_Impl validates.
 */
package com.callenia.flomo.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Builds a Migration from plain SQL statements run in order. */
private fun migration(from: Int, sql: List<String>) = object : Migration(from, from + 1) {
    // Each Migration spans exactly one version, from → from + 1, so upgrading a version-1 database
    // to 13 chains all twelve steps in order. Each list element goes to its own execSQL call, so
    // an element must hold a single SQL statement. The statements run in list order. This ordering
    // matters for steps such as 5→6, where the index can only be created after its table exists.
    override fun migrate(db: SupportSQLiteDatabase) = sql.forEach { db.execSQL(it) }
}

// 双向链接
val MIGRATION_1_2 = migration(1, listOf("ALTER TABLE `memos` ADD COLUMN `linksTo` TEXT NOT NULL DEFAULT ''"))

// 回收站：deletedAt > 0 即已删除
val MIGRATION_2_3 = migration(2, listOf("ALTER TABLE `memos` ADD COLUMN `deletedAt` INTEGER NOT NULL DEFAULT 0"))

// 图片附件
val MIGRATION_3_4 = migration(3, listOf("ALTER TABLE `memos` ADD COLUMN `imagesUris` TEXT NOT NULL DEFAULT ''"))

// 云同步身份
val MIGRATION_4_5 = migration(4, listOf("ALTER TABLE `memos` ADD COLUMN `cloudKey` TEXT NOT NULL DEFAULT ''"))

// Agent 对话记录
val MIGRATION_5_6 = migration(5, listOf(
    "CREATE TABLE IF NOT EXISTS `chat_messages` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `role` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)",
    "CREATE INDEX IF NOT EXISTS `index_chat_messages_sessionId` ON `chat_messages` (`sessionId`)",
))

// 工具调用与图片
val MIGRATION_6_7 = migration(6, listOf("toolCallId", "toolName", "toolCallsJson", "imagesJson").map {
    "ALTER TABLE `chat_messages` ADD COLUMN `$it` TEXT NOT NULL DEFAULT ''"
})

// 会话列表、聊天界面消息、发送队列
val MIGRATION_7_8 = migration(7, listOf(
    "CREATE TABLE IF NOT EXISTS `chat_sessions` (`sessionId` TEXT NOT NULL, `title` TEXT NOT NULL, `preview` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))",
    "CREATE TABLE IF NOT EXISTS `chat_ui_messages` (`msgId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `isUser` INTEGER NOT NULL, `text` TEXT NOT NULL, `reasoning` TEXT NOT NULL, `quoteJson` TEXT NOT NULL, `toolsJson` TEXT NOT NULL, `artifactsJson` TEXT NOT NULL, `askOptionsJson` TEXT NOT NULL, `needAuth` TEXT NOT NULL, `resolved` TEXT NOT NULL, `attachmentsJson` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`msgId`))",
    "CREATE INDEX IF NOT EXISTS `index_chat_ui_messages_sessionId` ON `chat_ui_messages` (`sessionId`)",
    "CREATE TABLE IF NOT EXISTS `chat_queue` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `text` TEXT NOT NULL, `paused` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
))

// ACP 远端会话绑定
val MIGRATION_8_9 = migration(8, listOf("ALTER TABLE `chat_sessions` ADD COLUMN `acpSessionId` TEXT NOT NULL DEFAULT ''"))

// 定时任务与 Agent 联系人
val MIGRATION_9_10 = migration(9, listOf(
    "CREATE TABLE IF NOT EXISTS `scheduled_tasks` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `prompt` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `intervalMinutes` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `lastRunAt` INTEGER NOT NULL, `nextRunAt` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, PRIMARY KEY(`id`))",
    "CREATE TABLE IF NOT EXISTS `agent_contacts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `tint` INTEGER NOT NULL, `avatarStyle` INTEGER NOT NULL, `avatarUri` TEXT NOT NULL, `providerProfileId` TEXT NOT NULL, `modelId` TEXT NOT NULL, `coreType` TEXT NOT NULL, `endpointId` TEXT NOT NULL, `workspacePath` TEXT NOT NULL, `cloudNs` TEXT NOT NULL, `memoryNs` TEXT NOT NULL, `identityPath` TEXT NOT NULL, `toolRemote` INTEGER NOT NULL, `toolNative` INTEGER NOT NULL, `toolDynamic` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
))

// Agent 云盘
val MIGRATION_10_11 = migration(10, listOf(
    "CREATE TABLE IF NOT EXISTS `cloud_files` (`id` TEXT NOT NULL, `namespace` TEXT NOT NULL, `key` TEXT NOT NULL, `mime` TEXT NOT NULL, `size` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `ttl` INTEGER, PRIMARY KEY(`id`))",
))

// 云盘本地路径与远端地址
val MIGRATION_11_12 = migration(11, listOf("localPath", "remoteUrl").map {
    "ALTER TABLE `cloud_files` ADD COLUMN `$it` TEXT NOT NULL DEFAULT ''"
})

// 知识库索引
val MIGRATION_12_13 = migration(12, listOf(
    "CREATE TABLE IF NOT EXISTS `kb_vectors` (`memoId` INTEGER NOT NULL, `cloudKey` TEXT NOT NULL, `dim` INTEGER NOT NULL, `vec` BLOB NOT NULL, `contentHash` INTEGER NOT NULL, `embeddedAt` INTEGER NOT NULL, PRIMARY KEY(`memoId`))",
    "CREATE TABLE IF NOT EXISTS `kb_lexical` (`memoId` INTEGER NOT NULL, `cloudKey` TEXT NOT NULL, `terms` TEXT NOT NULL, `contentHash` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`memoId`))",
))
