/*
 * Implements ChatQueueDao on a RoomDatabase with fixed SQL over the chat_queue table. Writes run
 * through performSuspending as writable transactions. upsert reuses one insert adapter built in
 * init, so a row with an existing id replaces the old one. Both readers map each result row into
 * ChatQueueEntity, oldest createdAt first, and turn the stored integer paused back into a Boolean.
 * allFlow re-runs its query whenever chat_queue changes, while all reads once.
 */
package com.callenia.flomo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class ChatQueueDao_Impl(
  __db: RoomDatabase,
) : ChatQueueDao {
  /**
   * Every query borrows its connection from this database through performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsert; it pairs the insert SQL with the column binding for
   * ChatQueueEntity.
   */
  private val __insertAdapterOfChatQueueEntity: EntityInsertAdapter<ChatQueueEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfChatQueueEntity =
        object : EntityInsertAdapter<ChatQueueEntity>() {
          // OR REPLACE means a second insert with the same primary key id drops the old row and
          // stores the new one, so upsert never fails on a duplicate id.
          protected override fun createQuery(): String =
              "INSERT OR REPLACE INTO `chat_queue` (`id`,`sessionId`,`text`,`paused`,`createdAt`) VALUES (?,?,?,?,?)"

          // Placeholders are 1-based and follow the column order in createQuery; changing one
          // order without the other writes values into the wrong columns.
          protected override fun bind(statement: SQLiteStatement, entity: ChatQueueEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.sessionId)
            statement.bindText(3, entity.text)
            // SQLite has no boolean type, so paused is stored as 1 or 0, matching the != 0 test in
            // the readers.
            val _tmp: Int = if (entity.paused) 1 else 0
            statement.bindLong(4, _tmp.toLong())
            statement.bindLong(5, entity.createdAt)
          }
        }
  }

  /**
   * Runs with read-only false and in-transaction true; this write is what invalidates chat_queue
   * for allFlow observers.
   */
  override suspend fun upsert(entity: ChatQueueEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatQueueEntity.insert(_connection, entity)
  }

  override fun allFlow(): Flow<List<ChatQueueEntity>> {
    val _sql: String = "SELECT * FROM chat_queue ORDER BY createdAt ASC"
    // Room re-runs this block and emits a fresh list each time a write invalidates chat_queue; the
    // table name array links the two.
    return createFlow(__db, false, arrayOf("chat_queue"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name for each query, not assumed from SELECT *; a
        // missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPaused: Int = getColumnIndexOrThrow(_stmt, "paused")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ChatQueueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatQueueEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPaused: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPaused).toInt()
          // Any nonzero value reads as paused: 1 or 2 both give true, and only 0 gives false.
          _tmpPaused = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ChatQueueEntity(_tmpId,_tmpSessionId,_tmpText,_tmpPaused,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a step or column lookup throws.
        _stmt.close()
      }
    })
  }

  /**
   * Single snapshot on a read-only connection without a transaction, using the same mapping as
   * allFlow.
   */
  override suspend fun all(): List<ChatQueueEntity> {
    val _sql: String = "SELECT * FROM chat_queue ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfPaused: Int = getColumnIndexOrThrow(_stmt, "paused")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ChatQueueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatQueueEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpPaused: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPaused).toInt()
          _tmpPaused = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ChatQueueEntity(_tmpId,_tmpSessionId,_tmpText,_tmpPaused,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most one row because id is the primary key; an unknown id deletes nothing and
   * raises no error.
   */
  override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_queue WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every queued row of the session, paused or not.
   */
  override suspend fun clearSession(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_queue WHERE sessionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every ChatQueueEntity field is a String, Boolean or Long, which bind without a
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
