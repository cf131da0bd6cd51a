/*
 * Implements ChatUiMessageDao over the chat_ui_messages table using Room's SQLite statement API.
 * Writes go through performSuspending inside a transaction. upsert uses INSERT OR REPLACE, while
 * delete and clearSession remove rows by message id or by session. A session's rows are read in
 * ascending time order, either once via bySession or as a Flow from bySessionFlow that re-runs
 * after table changes. isUser is kept as an integer 0/1, and all other columns except time are
 * stored as text. The column order in the insert, the bind positions and the entity constructor
 * arguments must all stay aligned.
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

/**
 * Keeps only the database and one reusable insert adapter built at construction. Each method opens
 * its statement per call and closes it in a finally block.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ChatUiMessageDao_Impl(
  __db: RoomDatabase,
) : ChatUiMessageDao {
  private val __db: RoomDatabase

  /**
   * Shared by every upsert call. Its SQL and bind method together define how entity fields map to
   * columns.
   */
  private val __insertAdapterOfChatUiMessageEntity: EntityInsertAdapter<ChatUiMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChatUiMessageEntity = object : EntityInsertAdapter<ChatUiMessageEntity>() {
      // OR REPLACE deletes any existing row that conflicts on a unique key before inserting.
      // Writing the same message again therefore overwrites it instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chat_ui_messages` (`msgId`,`sessionId`,`isUser`,`text`,`reasoning`,`quoteJson`,`toolsJson`,`artifactsJson`,`askOptionsJson`,`needAuth`,`resolved`,`attachmentsJson`,`time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 13 follow the column list in createQuery exactly. Adding or reordering a
      // column means changing both, plus the read loops below.
      protected override fun bind(statement: SQLiteStatement, entity: ChatUiMessageEntity) {
        statement.bindText(1, entity.msgId)
        statement.bindText(2, entity.sessionId)
        // Booleans are stored as 1 or 0. The readers treat any nonzero value as true.
        val _tmp: Int = if (entity.isUser) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.text)
        statement.bindText(5, entity.reasoning)
        statement.bindText(6, entity.quoteJson)
        statement.bindText(7, entity.toolsJson)
        statement.bindText(8, entity.artifactsJson)
        statement.bindText(9, entity.askOptionsJson)
        statement.bindText(10, entity.needAuth)
        statement.bindText(11, entity.resolved)
        statement.bindText(12, entity.attachmentsJson)
        statement.bindLong(13, entity.time)
      }
    }
  }

  /**
   * The flags mean not read-only and run in a transaction. A failing insert therefore leaves the
   * table as it was.
   */
  public override suspend fun upsert(entity: ChatUiMessageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfChatUiMessageEntity.insert(_connection, entity)
  }

  /**
   * Room watches the table name given to createFlow. After any write to chat_ui_messages, even one
   * for another session, the query re-runs and emits a fresh list.
   */
  public override fun bySessionFlow(sessionId: String): Flow<List<ChatUiMessageEntity>> {
    val _sql: String = "SELECT * FROM chat_ui_messages WHERE sessionId = ? ORDER BY time ASC"
    return createFlow(__db, false, arrayOf("chat_ui_messages"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a row read throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // Indices are resolved by name once, before stepping, so the SELECT * column order does
        // not matter. A column missing from the table throws at this point.
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfIsUser: Int = getColumnIndexOrThrow(_stmt, "isUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfQuoteJson: Int = getColumnIndexOrThrow(_stmt, "quoteJson")
        val _columnIndexOfToolsJson: Int = getColumnIndexOrThrow(_stmt, "toolsJson")
        val _columnIndexOfArtifactsJson: Int = getColumnIndexOrThrow(_stmt, "artifactsJson")
        val _columnIndexOfAskOptionsJson: Int = getColumnIndexOrThrow(_stmt, "askOptionsJson")
        val _columnIndexOfNeedAuth: Int = getColumnIndexOrThrow(_stmt, "needAuth")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _result: MutableList<ChatUiMessageEntity> = mutableListOf()
        // step() returns false once the rows run out. A session with no rows yields an empty list,
        // not an error.
        while (_stmt.step()) {
          val _item: ChatUiMessageEntity
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpIsUser: Boolean
          val _tmp: Int
          // Read as a long and narrowed to Int. Only zero versus nonzero matters for the boolean.
          _tmp = _stmt.getLong(_columnIndexOfIsUser).toInt()
          _tmpIsUser = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpReasoning: String
          _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          val _tmpQuoteJson: String
          _tmpQuoteJson = _stmt.getText(_columnIndexOfQuoteJson)
          val _tmpToolsJson: String
          _tmpToolsJson = _stmt.getText(_columnIndexOfToolsJson)
          val _tmpArtifactsJson: String
          _tmpArtifactsJson = _stmt.getText(_columnIndexOfArtifactsJson)
          val _tmpAskOptionsJson: String
          _tmpAskOptionsJson = _stmt.getText(_columnIndexOfAskOptionsJson)
          val _tmpNeedAuth: String
          _tmpNeedAuth = _stmt.getText(_columnIndexOfNeedAuth)
          val _tmpResolved: String
          _tmpResolved = _stmt.getText(_columnIndexOfResolved)
          val _tmpAttachmentsJson: String
          _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          // Arguments are positional and must match the order of ChatUiMessageEntity's constructor
          // parameters.
          _item = ChatUiMessageEntity(_tmpMsgId,_tmpSessionId,_tmpIsUser,_tmpText,_tmpReasoning,_tmpQuoteJson,_tmpToolsJson,_tmpArtifactsJson,_tmpAskOptionsJson,_tmpNeedAuth,_tmpResolved,_tmpAttachmentsJson,_tmpTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * One-shot variant of bySessionFlow with the same row mapping. The flags mean read-only and no
   * transaction.
   */
  public override suspend fun bySession(sessionId: String): List<ChatUiMessageEntity> {
    val _sql: String = "SELECT * FROM chat_ui_messages WHERE sessionId = ? ORDER BY time ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // Same by-name lookup as in bySessionFlow. It throws if any expected column is absent.
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfIsUser: Int = getColumnIndexOrThrow(_stmt, "isUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfQuoteJson: Int = getColumnIndexOrThrow(_stmt, "quoteJson")
        val _columnIndexOfToolsJson: Int = getColumnIndexOrThrow(_stmt, "toolsJson")
        val _columnIndexOfArtifactsJson: Int = getColumnIndexOrThrow(_stmt, "artifactsJson")
        val _columnIndexOfAskOptionsJson: Int = getColumnIndexOrThrow(_stmt, "askOptionsJson")
        val _columnIndexOfNeedAuth: Int = getColumnIndexOrThrow(_stmt, "needAuth")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfAttachmentsJson: Int = getColumnIndexOrThrow(_stmt, "attachmentsJson")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _result: MutableList<ChatUiMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatUiMessageEntity
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpIsUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUser).toInt()
          _tmpIsUser = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpReasoning: String
          _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          val _tmpQuoteJson: String
          _tmpQuoteJson = _stmt.getText(_columnIndexOfQuoteJson)
          val _tmpToolsJson: String
          _tmpToolsJson = _stmt.getText(_columnIndexOfToolsJson)
          val _tmpArtifactsJson: String
          _tmpArtifactsJson = _stmt.getText(_columnIndexOfArtifactsJson)
          val _tmpAskOptionsJson: String
          _tmpAskOptionsJson = _stmt.getText(_columnIndexOfAskOptionsJson)
          val _tmpNeedAuth: String
          _tmpNeedAuth = _stmt.getText(_columnIndexOfNeedAuth)
          val _tmpResolved: String
          _tmpResolved = _stmt.getText(_columnIndexOfResolved)
          val _tmpAttachmentsJson: String
          _tmpAttachmentsJson = _stmt.getText(_columnIndexOfAttachmentsJson)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          _item = ChatUiMessageEntity(_tmpMsgId,_tmpSessionId,_tmpIsUser,_tmpText,_tmpReasoning,_tmpQuoteJson,_tmpToolsJson,_tmpArtifactsJson,_tmpAskOptionsJson,_tmpNeedAuth,_tmpResolved,_tmpAttachmentsJson,_tmpTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single step() runs the delete. An unknown msgId removes nothing and raises no error.
   */
  public override suspend fun delete(msgId: String): Unit {
    val _sql: String = "DELETE FROM chat_ui_messages WHERE msgId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, msgId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the session in one statement. Active bySessionFlow collectors then
   * receive a new list, which is empty for this session.
   */
  public override suspend fun clearSession(sessionId: String): Unit {
    val _sql: String = "DELETE FROM chat_ui_messages WHERE sessionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list because every column maps directly to a text or integer type, so no type
   * converters are involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
