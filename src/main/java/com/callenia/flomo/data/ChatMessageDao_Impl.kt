/*
 * Reads and writes the chat_messages table for ChatMessageDao: it inserts one message, lists a
 * session's messages, counts them and deletes them. Each method runs inside performSuspending on
 * the shared RoomDatabase. Reads are read-only and outside a transaction, and writes run in a
 * transaction. Each query prepares its statement on the connection it is handed, binds the session
 * id as parameter 1 and closes the statement in a finally block, even when a step throws. Inserts
 * reuse one adapter built in init.
 */
package com.callenia.flomo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
  "ArrayInDataClass",
  "CAST_NEVER_SUCCEEDS",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "RemoveRedundantQualifierName",
  "UNCHECKED_CAST",
  "UNREACHABLE_CODE"
)
public class ChatMessageDao_Impl(
  private val db: RoomDatabase,
) : ChatMessageDao {
  /**
   * Set once in init and reused by every insert call, so the SQL text and its binding order are
   * defined in one place.
   */
  private val insertAdapter: EntityInsertAdapter<ChatMessageEntity>

  init {
    this.insertAdapter = object : EntityInsertAdapter<ChatMessageEntity>() {
      // nullif(?, 0) sends a rowId of 0 as NULL so the database can assign the key, while any
      // other rowId is stored as given; OR ABORT makes a constraint clash, such as a duplicate
      // key, fail the insert with an error instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `chat_messages` (`rowId`,`sessionId`,`role`,`text`,`toolCallId`,`toolName`,`toolCallsJson`,`imagesJson`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
        // Indexes 1 to 9 must match the column order in the INSERT text above, and rowId is
        // widened from Int to Long to bind.
        statement.bindLong(1, entity.rowId.toLong())
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.text)
        statement.bindText(5, entity.toolCallId)
        statement.bindText(6, entity.toolName)
        statement.bindText(7, entity.toolCallsJson)
        statement.bindText(8, entity.imagesJson)
        statement.bindLong(9, entity.createdAt)
      }
    }
  }

  public override suspend fun insert(entity: ChatMessageEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapter.insert(_connection, entity)
  }

  public override suspend fun bySession(sessionId: String): List<ChatMessageEntity> {
    // Ordering by ascending rowId returns messages in insertion order, and a session with no rows
    // gives an empty list.
    val _sql: String = "SELECT * FROM chat_messages WHERE sessionId = ? ORDER BY rowId ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // Column positions are looked up by name once, before stepping, so SELECT * stays correct
        // whatever the table's column order, and a missing column throws before any row is read.
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfToolName: Int = getColumnIndexOrThrow(_stmt, "toolName")
        val _columnIndexOfToolCallsJson: Int = getColumnIndexOrThrow(_stmt, "toolCallsJson")
        val _columnIndexOfImagesJson: Int = getColumnIndexOrThrow(_stmt, "imagesJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatMessageEntity
          val _tmpRowId: Int
          // The stored key is read as Long and narrowed with toInt to fit the entity's Int field.
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId).toInt()
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpToolCallId: String
          _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          val _tmpToolName: String
          _tmpToolName = _stmt.getText(_columnIndexOfToolName)
          val _tmpToolCallsJson: String
          _tmpToolCallsJson = _stmt.getText(_columnIndexOfToolCallsJson)
          val _tmpImagesJson: String
          _tmpImagesJson = _stmt.getText(_columnIndexOfImagesJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ChatMessageEntity(_tmpRowId,_tmpSessionId,_tmpRole,_tmpText,_tmpToolCallId,_tmpToolName,_tmpToolCallsJson,_tmpImagesJson,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(sessionId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM chat_messages WHERE sessionId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch returning 0 is only a guard,
        // and the count is narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearSession(sessionId: String) {
    val _sql: String = "DELETE FROM chat_messages WHERE sessionId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // A single step runs the DELETE, and a session id with no messages deletes nothing without
        // raising an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps to a plain String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
