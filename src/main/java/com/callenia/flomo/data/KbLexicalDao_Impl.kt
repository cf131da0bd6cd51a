/*
 * Room DAO for the kb_lexical table, which holds one row per memo keyed by memoId. Every method
 * runs its SQL through performSuspending on the shared RoomDatabase. Writes go through a
 * transaction, and reads are flagged read-only. Each statement is prepared on the given connection
 * and closed in a finally block, even when stepping throws.
 */
package com.callenia.flomo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

class KbLexicalDao_Impl(
  __db: RoomDatabase,
) : KbLexicalDao {
  /**
   * The database every query runs against, passed in by the constructor.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every upsert call.
   */
  private val __insertAdapterOfKbLexicalEntity: EntityInsertAdapter<KbLexicalEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfKbLexicalEntity = object : EntityInsertAdapter<KbLexicalEntity>() {
      // OR REPLACE makes insertion an upsert on the memoId primary key: inserting memoId 7 twice
      // leaves one row carrying the second call's values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `kb_lexical` (`memoId`,`cloudKey`,`terms`,`contentHash`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KbLexicalEntity) {
        // Bind positions are 1-based and follow the column order in the INSERT text above.
        statement.bindLong(1, entity.memoId)
        statement.bindText(2, entity.cloudKey)
        statement.bindText(3, entity.terms)
        statement.bindLong(4, entity.contentHash)
        statement.bindLong(5, entity.updatedAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction (read-only false, transaction true).
   */
  public override suspend fun upsert(entity: KbLexicalEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfKbLexicalEntity.insert(_connection, entity)
  }

  public override suspend fun all(): List<KbLexicalEntity> {
    val _sql: String = "SELECT * FROM kb_lexical"
    // Read-only with no transaction; the whole table is loaded into memory.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop, and a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfMemoId: Int = getColumnIndexOrThrow(_stmt, "memoId")
        val _columnIndexOfCloudKey: Int = getColumnIndexOrThrow(_stmt, "cloudKey")
        val _columnIndexOfTerms: Int = getColumnIndexOrThrow(_stmt, "terms")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<KbLexicalEntity> = mutableListOf()
        // Each step moves to the next row and returns false once the rows are used up, so an empty
        // table yields an empty list.
        while (_stmt.step()) {
          val _item: KbLexicalEntity
          val _tmpMemoId: Long
          _tmpMemoId = _stmt.getLong(_columnIndexOfMemoId)
          val _tmpCloudKey: String
          _tmpCloudKey = _stmt.getText(_columnIndexOfCloudKey)
          val _tmpTerms: String
          _tmpTerms = _stmt.getText(_columnIndexOfTerms)
          val _tmpContentHash: Long
          _tmpContentHash = _stmt.getLong(_columnIndexOfContentHash)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed by position in the entity's constructor order: memoId, cloudKey,
          // terms, contentHash, updatedAt.
          _item = KbLexicalEntity(_tmpMemoId,_tmpCloudKey,_tmpTerms,_tmpContentHash,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM kb_lexical"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row; the zero branch only covers a step that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a Long and narrowed to Int.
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

  public override suspend fun deleteByMemoIds(ids: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM kb_lexical WHERE memoId IN (")
    val _inputSize: Int = ids.size
    // One ? is appended per id, so three ids give IN (?,?,?), and the SQL text is built before the
    // connection is taken.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Ids are bound in list order starting at position 1, matching the placeholders.
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row but keeps the table.
   */
  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM kb_lexical"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The table uses no type converters, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
