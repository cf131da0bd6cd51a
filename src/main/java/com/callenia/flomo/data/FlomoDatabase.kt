/*
 * Defines the app's single Room database over ten tables and hands out one shared instance per
 * process. Callers go through get, which builds the database on first use under a lock and caches
 * it in a volatile field. Every open runs the full migration chain and an open callback that makes
 * sure the four chat tables and their session indexes exist. If the first open throws, the
 * database file and its sidecar files are set aside under a timestamped name and an empty database
 * is built in their place.
 */
package com.callenia.flomo.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

/**
 * Schema version 13 must match the last migration step added below (12 to 13); exportSchema is
 * off, so no schema JSON is written out.
 */
@Database(
    entities = [MemoEntity::class, AgentContactEntity::class, ScheduledTask::class, CloudFileEntity::class, KbVectorEntity::class, KbLexicalEntity::class, ChatMessageEntity::class, ChatSessionEntity::class, ChatUiMessageEntity::class, ChatQueueEntity::class],
    version = 13,
    exportSchema = false
)
/**
 * MemoDateConverter is applied database-wide, so any DAO or entity may use the types it converts.
 */
@TypeConverters(MemoDateConverter::class)
abstract class FlomoDatabase : RoomDatabase() {
    abstract fun memoDao(): MemoDao
    abstract fun agentContactDao(): AgentContactDao
    abstract fun scheduledTaskDao(): ScheduledTaskDao
    abstract fun cloudFileDao(): CloudFileDao
    abstract fun kbVectorDao(): KbVectorDao
    abstract fun kbLexicalDao(): KbLexicalDao
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun chatSessionDao(): ChatSessionDao
    abstract fun chatUiMessageDao(): ChatUiMessageDao
    abstract fun chatQueueDao(): ChatQueueDao

    companion object {
        @Volatile private var inst: FlomoDatabase? = null
        /**
         * The first null check avoids locking on the common path, and the second, inside
         * synchronized, stops two threads that both saw null from building two instances.
         */
        fun get(context: Context): FlomoDatabase =
            inst ?: synchronized(this) { inst ?: buildDatabase(context).also { inst = it } }

        // 构建并打开数据库。打开失败时把旧库文件改名为 flomo.corrupt-<时间戳> 后重建，
        // 保证应用能启动，而不是一打开就崩。
        private fun buildDatabase(context: Context): FlomoDatabase {
            // Holding the application context keeps the long-lived singleton from pinning whatever
            // Activity or Service made the first call.
            val appContext = context.applicationContext
            // A local builder lets the normal path and the repair path create the database with
            // exactly the same migrations and callback.
            fun build(): FlomoDatabase = Room.databaseBuilder(
                appContext, FlomoDatabase::class.java, "flomo.db"
            ).addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
                MIGRATION_11_12, MIGRATION_12_13
            ).addCallback(object : RoomDatabase.Callback() {
                // onOpen runs on every open, not only on creation, and IF NOT EXISTS turns each
                // statement into a no-op once the table is present.
                override fun onOpen(db: SupportSQLiteDatabase) {
                    db.execSQL("""CREATE TABLE IF NOT EXISTS `chat_messages` (
                            rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                            sessionId TEXT NOT NULL,
                            role TEXT NOT NULL,
                            text TEXT NOT NULL,
                            toolCallId TEXT NOT NULL DEFAULT '',
                            toolName TEXT NOT NULL DEFAULT '',
                            toolCallsJson TEXT NOT NULL DEFAULT '',
                            imagesJson TEXT NOT NULL DEFAULT '',
                            createdAt INTEGER NOT NULL
                        )""".trimIndent())
                    // Index on sessionId for looking up chat messages by session.
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_sessionId` ON `chat_messages` (`sessionId`)")
                    db.execSQL("""CREATE TABLE IF NOT EXISTS `chat_sessions` (
                            sessionId TEXT NOT NULL PRIMARY KEY,
                            title TEXT NOT NULL,
                            preview TEXT NOT NULL,
                            updatedAt INTEGER NOT NULL,
                            createdAt INTEGER NOT NULL,
                            unread INTEGER NOT NULL,
                            pinned INTEGER NOT NULL
                        )""".trimIndent())
                    db.execSQL("""CREATE TABLE IF NOT EXISTS `chat_ui_messages` (
                            msgId TEXT NOT NULL PRIMARY KEY,
                            sessionId TEXT NOT NULL,
                            isUser INTEGER NOT NULL,
                            text TEXT NOT NULL,
                            reasoning TEXT NOT NULL,
                            quoteJson TEXT NOT NULL,
                            toolsJson TEXT NOT NULL,
                            artifactsJson TEXT NOT NULL,
                            askOptionsJson TEXT NOT NULL,
                            needAuth TEXT NOT NULL,
                            resolved TEXT NOT NULL,
                            attachmentsJson TEXT NOT NULL,
                            time INTEGER NOT NULL
                        )""".trimIndent())
                    // Index on sessionId for the UI message table.
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_ui_messages_sessionId` ON `chat_ui_messages` (`sessionId`)")
                    db.execSQL("""CREATE TABLE IF NOT EXISTS `chat_queue` (
                            id TEXT NOT NULL PRIMARY KEY,
                            sessionId TEXT NOT NULL,
                            text TEXT NOT NULL,
                            paused INTEGER NOT NULL,
                            createdAt INTEGER NOT NULL
                        )""".trimIndent())
                }
            }).build()

            return try {
                val db = build()
                // Room opens lazily; asking for the writable database here forces the open and
                // migrations to run now, so any failure lands in the catch below instead of at a
                // later query.
                db.openHelper.writableDatabase
                db
            } catch (e: Exception) {
                Log.e("flomo_db", "database open failed, repairing", e)
                // The path is resolved for the name flomo.db, and its parent folder is used to
                // find the companion files.
                val dbFile = context.getDatabasePath("flomo.db")
                val stamp = System.currentTimeMillis()
                // With a stamp of 1700, flomo.db-wal becomes flomo.corrupt-1700-wal; all three
                // files share one stamp so the set-aside copies stay together, and missing files
                // are skipped.
                for (suf in listOf("", "-wal", "-shm")) {
                    val f = File(dbFile.parentFile, "flomo.db$suf")
                    if (f.exists()) f.renameTo(File(dbFile.parentFile, "flomo.corrupt-$stamp$suf"))
                }
                // This second attempt has no catch, so if the fresh database also fails to open,
                // the exception propagates to the caller of get.
                val db = build()
                db.openHelper.writableDatabase
                db
            }
        }
    }
}
