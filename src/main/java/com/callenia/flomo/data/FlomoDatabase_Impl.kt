package com.callenia.flomo.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FlomoDatabase_Impl : FlomoDatabase() {
  private val memoDaoLazy: Lazy<MemoDao> = lazy {
    MemoDao_Impl(this)
  }

  private val chatMessageDaoLazy: Lazy<ChatMessageDao> = lazy {
    ChatMessageDao_Impl(this)
  }

  private val chatSessionDaoLazy: Lazy<ChatSessionDao> = lazy {
    ChatSessionDao_Impl(this)
  }

  private val chatUiMessageDaoLazy: Lazy<ChatUiMessageDao> = lazy {
    ChatUiMessageDao_Impl(this)
  }

  private val chatQueueDaoLazy: Lazy<ChatQueueDao> = lazy {
    ChatQueueDao_Impl(this)
  }

  private val scheduledTaskDaoLazy: Lazy<ScheduledTaskDao> = lazy {
    ScheduledTaskDao_Impl(this)
  }

  private val cloudFileDaoLazy: Lazy<CloudFileDao> = lazy {
    CloudFileDao_Impl(this)
  }

  private val kbVectorDaoLazy: Lazy<KbVectorDao> = lazy {
    KbVectorDao_Impl(this)
  }

  private val kbLexicalDaoLazy: Lazy<KbLexicalDao> = lazy {
    KbLexicalDao_Impl(this)
  }

  private val agentContactDaoLazy: Lazy<AgentContactDao> = lazy {
    AgentContactDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(13,
        "83e5260ab074bf684c22efe0c76f9a43", "e78e29bbbaa75d136669afff747870a3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `highlight` TEXT, `tags` TEXT NOT NULL, `links` INTEGER NOT NULL, `images` INTEGER NOT NULL, `timeText` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `linksTo` TEXT NOT NULL, `deletedAt` INTEGER NOT NULL, `imagesUris` TEXT NOT NULL, `cloudKey` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `role` TEXT NOT NULL, `text` TEXT NOT NULL, `toolCallId` TEXT NOT NULL DEFAULT '', `toolName` TEXT NOT NULL DEFAULT '', `toolCallsJson` TEXT NOT NULL DEFAULT '', `imagesJson` TEXT NOT NULL DEFAULT '', `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_sessionId` ON `chat_messages` (`sessionId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_sessions` (`sessionId` TEXT NOT NULL, `title` TEXT NOT NULL, `preview` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `acpSessionId` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`sessionId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_ui_messages` (`msgId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `isUser` INTEGER NOT NULL, `text` TEXT NOT NULL, `reasoning` TEXT NOT NULL, `quoteJson` TEXT NOT NULL, `toolsJson` TEXT NOT NULL, `artifactsJson` TEXT NOT NULL, `askOptionsJson` TEXT NOT NULL, `needAuth` TEXT NOT NULL, `resolved` TEXT NOT NULL, `attachmentsJson` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`msgId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_ui_messages_sessionId` ON `chat_ui_messages` (`sessionId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_queue` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `text` TEXT NOT NULL, `paused` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scheduled_tasks` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `prompt` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `intervalMinutes` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `lastRunAt` INTEGER NOT NULL, `nextRunAt` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cloud_files` (`id` TEXT NOT NULL, `namespace` TEXT NOT NULL, `key` TEXT NOT NULL, `mime` TEXT NOT NULL, `size` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `localPath` TEXT NOT NULL DEFAULT '', `remoteUrl` TEXT NOT NULL DEFAULT '', `createdAt` INTEGER NOT NULL, `ttl` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kb_vectors` (`memoId` INTEGER NOT NULL, `cloudKey` TEXT NOT NULL, `dim` INTEGER NOT NULL, `vec` BLOB NOT NULL, `contentHash` INTEGER NOT NULL, `embeddedAt` INTEGER NOT NULL, PRIMARY KEY(`memoId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kb_lexical` (`memoId` INTEGER NOT NULL, `cloudKey` TEXT NOT NULL, `terms` TEXT NOT NULL, `contentHash` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`memoId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `agent_contacts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `tint` INTEGER NOT NULL, `avatarStyle` INTEGER NOT NULL, `avatarUri` TEXT NOT NULL, `providerProfileId` TEXT NOT NULL, `modelId` TEXT NOT NULL, `coreType` TEXT NOT NULL, `endpointId` TEXT NOT NULL, `workspacePath` TEXT NOT NULL, `cloudNs` TEXT NOT NULL, `memoryNs` TEXT NOT NULL, `identityPath` TEXT NOT NULL, `toolRemote` INTEGER NOT NULL, `toolNative` INTEGER NOT NULL, `toolDynamic` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '83e5260ab074bf684c22efe0c76f9a43')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `memos`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_ui_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `scheduled_tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `cloud_files`")
        connection.execSQL("DROP TABLE IF EXISTS `kb_vectors`")
        connection.execSQL("DROP TABLE IF EXISTS `kb_lexical`")
        connection.execSQL("DROP TABLE IF EXISTS `agent_contacts`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsMemos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("body", TableInfo.Column("body", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("highlight", TableInfo.Column("highlight", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("links", TableInfo.Column("links", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("images", TableInfo.Column("images", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("timeText", TableInfo.Column("timeText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("linksTo", TableInfo.Column("linksTo", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("imagesUris", TableInfo.Column("imagesUris", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemos.put("cloudKey", TableInfo.Column("cloudKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemos: TableInfo = TableInfo("memos", _columnsMemos, _foreignKeysMemos,
            _indicesMemos)
        val _existingMemos: TableInfo = TableInfo.read(connection, "memos")
        if (!_infoMemos.equals(_existingMemos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memos(com.callenia.flomo.data.MemoEntity).
              | Expected:
              |""".trimMargin() + _infoMemos + """
              |
              | Found:
              |""".trimMargin() + _existingMemos)
        }
        val _columnsChatMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatMessages.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("toolCallId", TableInfo.Column("toolCallId", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("toolName", TableInfo.Column("toolName", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("toolCallsJson", TableInfo.Column("toolCallsJson", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("imagesJson", TableInfo.Column("imagesJson", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatMessages.add(TableInfo.Index("index_chat_messages_sessionId", false,
            listOf("sessionId"), listOf("ASC")))
        val _infoChatMessages: TableInfo = TableInfo("chat_messages", _columnsChatMessages,
            _foreignKeysChatMessages, _indicesChatMessages)
        val _existingChatMessages: TableInfo = TableInfo.read(connection, "chat_messages")
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_messages(com.callenia.flomo.data.ChatMessageEntity).
              | Expected:
              |""".trimMargin() + _infoChatMessages + """
              |
              | Found:
              |""".trimMargin() + _existingChatMessages)
        }
        val _columnsChatSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatSessions.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("preview", TableInfo.Column("preview", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("unread", TableInfo.Column("unread", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("acpSessionId", TableInfo.Column("acpSessionId", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatSessions: TableInfo = TableInfo("chat_sessions", _columnsChatSessions,
            _foreignKeysChatSessions, _indicesChatSessions)
        val _existingChatSessions: TableInfo = TableInfo.read(connection, "chat_sessions")
        if (!_infoChatSessions.equals(_existingChatSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_sessions(com.callenia.flomo.data.ChatSessionEntity).
              | Expected:
              |""".trimMargin() + _infoChatSessions + """
              |
              | Found:
              |""".trimMargin() + _existingChatSessions)
        }
        val _columnsChatUiMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatUiMessages.put("msgId", TableInfo.Column("msgId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("isUser", TableInfo.Column("isUser", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("reasoning", TableInfo.Column("reasoning", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("quoteJson", TableInfo.Column("quoteJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("toolsJson", TableInfo.Column("toolsJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("artifactsJson", TableInfo.Column("artifactsJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("askOptionsJson", TableInfo.Column("askOptionsJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("needAuth", TableInfo.Column("needAuth", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("resolved", TableInfo.Column("resolved", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("attachmentsJson", TableInfo.Column("attachmentsJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatUiMessages.put("time", TableInfo.Column("time", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatUiMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatUiMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatUiMessages.add(TableInfo.Index("index_chat_ui_messages_sessionId", false,
            listOf("sessionId"), listOf("ASC")))
        val _infoChatUiMessages: TableInfo = TableInfo("chat_ui_messages", _columnsChatUiMessages,
            _foreignKeysChatUiMessages, _indicesChatUiMessages)
        val _existingChatUiMessages: TableInfo = TableInfo.read(connection, "chat_ui_messages")
        if (!_infoChatUiMessages.equals(_existingChatUiMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_ui_messages(com.callenia.flomo.data.ChatUiMessageEntity).
              | Expected:
              |""".trimMargin() + _infoChatUiMessages + """
              |
              | Found:
              |""".trimMargin() + _existingChatUiMessages)
        }
        val _columnsChatQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatQueue.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatQueue.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatQueue.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatQueue.put("paused", TableInfo.Column("paused", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatQueue.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatQueue: TableInfo = TableInfo("chat_queue", _columnsChatQueue,
            _foreignKeysChatQueue, _indicesChatQueue)
        val _existingChatQueue: TableInfo = TableInfo.read(connection, "chat_queue")
        if (!_infoChatQueue.equals(_existingChatQueue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_queue(com.callenia.flomo.data.ChatQueueEntity).
              | Expected:
              |""".trimMargin() + _infoChatQueue + """
              |
              | Found:
              |""".trimMargin() + _existingChatQueue)
        }
        val _columnsScheduledTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScheduledTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduledTasks.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduledTasks.put("prompt", TableInfo.Column("prompt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduledTasks.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduledTasks.put("intervalMinutes", TableInfo.Column("intervalMinutes", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduledTasks.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduledTasks.put("lastRunAt", TableInfo.Column("lastRunAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduledTasks.put("nextRunAt", TableInfo.Column("nextRunAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduledTasks.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScheduledTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScheduledTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScheduledTasks: TableInfo = TableInfo("scheduled_tasks", _columnsScheduledTasks,
            _foreignKeysScheduledTasks, _indicesScheduledTasks)
        val _existingScheduledTasks: TableInfo = TableInfo.read(connection, "scheduled_tasks")
        if (!_infoScheduledTasks.equals(_existingScheduledTasks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scheduled_tasks(com.callenia.flomo.data.ScheduledTask).
              | Expected:
              |""".trimMargin() + _infoScheduledTasks + """
              |
              | Found:
              |""".trimMargin() + _existingScheduledTasks)
        }
        val _columnsCloudFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCloudFiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("namespace", TableInfo.Column("namespace", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("key", TableInfo.Column("key", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("size", TableInfo.Column("size", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("remoteUrl", TableInfo.Column("remoteUrl", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCloudFiles.put("ttl", TableInfo.Column("ttl", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCloudFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCloudFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCloudFiles: TableInfo = TableInfo("cloud_files", _columnsCloudFiles,
            _foreignKeysCloudFiles, _indicesCloudFiles)
        val _existingCloudFiles: TableInfo = TableInfo.read(connection, "cloud_files")
        if (!_infoCloudFiles.equals(_existingCloudFiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cloud_files(com.callenia.flomo.data.CloudFileEntity).
              | Expected:
              |""".trimMargin() + _infoCloudFiles + """
              |
              | Found:
              |""".trimMargin() + _existingCloudFiles)
        }
        val _columnsKbVectors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKbVectors.put("memoId", TableInfo.Column("memoId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKbVectors.put("cloudKey", TableInfo.Column("cloudKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKbVectors.put("dim", TableInfo.Column("dim", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKbVectors.put("vec", TableInfo.Column("vec", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKbVectors.put("contentHash", TableInfo.Column("contentHash", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbVectors.put("embeddedAt", TableInfo.Column("embeddedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKbVectors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKbVectors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKbVectors: TableInfo = TableInfo("kb_vectors", _columnsKbVectors,
            _foreignKeysKbVectors, _indicesKbVectors)
        val _existingKbVectors: TableInfo = TableInfo.read(connection, "kb_vectors")
        if (!_infoKbVectors.equals(_existingKbVectors)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |kb_vectors(com.callenia.flomo.data.KbVectorEntity).
              | Expected:
              |""".trimMargin() + _infoKbVectors + """
              |
              | Found:
              |""".trimMargin() + _existingKbVectors)
        }
        val _columnsKbLexical: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKbLexical.put("memoId", TableInfo.Column("memoId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKbLexical.put("cloudKey", TableInfo.Column("cloudKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKbLexical.put("terms", TableInfo.Column("terms", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKbLexical.put("contentHash", TableInfo.Column("contentHash", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKbLexical.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKbLexical: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKbLexical: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKbLexical: TableInfo = TableInfo("kb_lexical", _columnsKbLexical,
            _foreignKeysKbLexical, _indicesKbLexical)
        val _existingKbLexical: TableInfo = TableInfo.read(connection, "kb_lexical")
        if (!_infoKbLexical.equals(_existingKbLexical)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |kb_lexical(com.callenia.flomo.data.KbLexicalEntity).
              | Expected:
              |""".trimMargin() + _infoKbLexical + """
              |
              | Found:
              |""".trimMargin() + _existingKbLexical)
        }
        val _columnsAgentContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAgentContacts.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("tint", TableInfo.Column("tint", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("avatarStyle", TableInfo.Column("avatarStyle", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("avatarUri", TableInfo.Column("avatarUri", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("providerProfileId", TableInfo.Column("providerProfileId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("modelId", TableInfo.Column("modelId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("coreType", TableInfo.Column("coreType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("endpointId", TableInfo.Column("endpointId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("workspacePath", TableInfo.Column("workspacePath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("cloudNs", TableInfo.Column("cloudNs", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("memoryNs", TableInfo.Column("memoryNs", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("identityPath", TableInfo.Column("identityPath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("toolRemote", TableInfo.Column("toolRemote", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("toolNative", TableInfo.Column("toolNative", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("toolDynamic", TableInfo.Column("toolDynamic", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgentContacts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAgentContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAgentContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAgentContacts: TableInfo = TableInfo("agent_contacts", _columnsAgentContacts,
            _foreignKeysAgentContacts, _indicesAgentContacts)
        val _existingAgentContacts: TableInfo = TableInfo.read(connection, "agent_contacts")
        if (!_infoAgentContacts.equals(_existingAgentContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |agent_contacts(com.callenia.flomo.data.AgentContactEntity).
              | Expected:
              |""".trimMargin() + _infoAgentContacts + """
              |
              | Found:
              |""".trimMargin() + _existingAgentContacts)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "memos", "chat_messages",
        "chat_sessions", "chat_ui_messages", "chat_queue", "scheduled_tasks", "cloud_files",
        "kb_vectors", "kb_lexical", "agent_contacts")
  }

  public override fun clearAllTables(): Unit {
    super.performClear(false, "memos", "chat_messages", "chat_sessions", "chat_ui_messages",
        "chat_queue", "scheduled_tasks", "cloud_files", "kb_vectors", "kb_lexical",
        "agent_contacts")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MemoDao::class, MemoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatMessageDao::class, ChatMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatSessionDao::class, ChatSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatUiMessageDao::class, ChatUiMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatQueueDao::class, ChatQueueDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScheduledTaskDao::class, ScheduledTaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CloudFileDao::class, CloudFileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KbVectorDao::class, KbVectorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KbLexicalDao::class, KbLexicalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AgentContactDao::class, AgentContactDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun memoDao(): MemoDao = memoDaoLazy.value

  public override fun chatMessageDao(): ChatMessageDao = chatMessageDaoLazy.value

  public override fun chatSessionDao(): ChatSessionDao = chatSessionDaoLazy.value

  public override fun chatUiMessageDao(): ChatUiMessageDao = chatUiMessageDaoLazy.value

  public override fun chatQueueDao(): ChatQueueDao = chatQueueDaoLazy.value

  public override fun scheduledTaskDao(): ScheduledTaskDao = scheduledTaskDaoLazy.value

  public override fun cloudFileDao(): CloudFileDao = cloudFileDaoLazy.value

  public override fun kbVectorDao(): KbVectorDao = kbVectorDaoLazy.value

  public override fun kbLexicalDao(): KbLexicalDao = kbLexicalDaoLazy.value

  public override fun agentContactDao(): AgentContactDao = agentContactDaoLazy.value
}
