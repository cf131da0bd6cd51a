/*
 * Reads and writes the rows of the kb_vectors table, which hold memo embeddings, through the Room
 * library's suspending connection API. Each method runs its SQL inside performSuspending, which
 * hands the block a connection. The statement is closed in a finally block, so it is released even
 * when binding or stepping throws. Writes pass read-only false and transaction true, while reads
 * pass read-only true and no transaction.
 */
package com.callenia.flomo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class KbVectorDao_Impl(
  __db: RoomDatabase,
) : KbVectorDao {
  private val db: RoomDatabase

  /**
   * Built once in init and reused by every upsert. Because memoId is the primary key, INSERT OR
   * REPLACE overwrites an existing row with the same memoId instead of failing.
   */
  private val __insertAdapterOfKbVectorEntity: EntityInsertAdapter<KbVectorEntity>
  init {
    this.db = __db
    this.__insertAdapterOfKbVectorEntity = object : EntityInsertAdapter<KbVectorEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `kb_vectors` (`memoId`,`cloudKey`,`dim`,`vec`,`contentHash`,`embeddedAt`) VALUES (?,?,?,?,?,?)"

      // Bind positions 1 to 6 must follow the column order in the INSERT text, and dim is widened
      // to Long for binding.
      protected override fun bind(statement: SQLiteStatement, entity: KbVectorEntity) {
        statement.bindLong(1, entity.memoId)
        statement.bindText(2, entity.cloudKey)
        statement.bindLong(3, entity.dim.toLong())
        statement.bindBlob(4, entity.vec)
        statement.bindLong(5, entity.contentHash)
        statement.bindLong(6, entity.embeddedAt)
      }
    }
  }

  /**
   * Saving memoId 7 twice leaves one row, which holds the second vector.
   */
  public override suspend fun upsert(entity: KbVectorEntity): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfKbVectorEntity.insert(_connection, entity)
  }

  /**
   * Loads every row with no filter or ordering, so the list grows with the table.
   */
  public override suspend fun all(): List<KbVectorEntity> {
    val _sql: String = "SELECT * FROM kb_vectors"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once before the loop, and a missing column throws here.
        val _columnIndexOfMemoId: Int = getColumnIndexOrThrow(_stmt, "memoId")
        val _columnIndexOfCloudKey: Int = getColumnIndexOrThrow(_stmt, "cloudKey")
        val _columnIndexOfDim: Int = getColumnIndexOrThrow(_stmt, "dim")
        val _columnIndexOfVec: Int = getColumnIndexOrThrow(_stmt, "vec")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfEmbeddedAt: Int = getColumnIndexOrThrow(_stmt, "embeddedAt")
        val _result: MutableList<KbVectorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: KbVectorEntity
          val _tmpMemoId: Long
          _tmpMemoId = _stmt.getLong(_columnIndexOfMemoId)
          val _tmpCloudKey: String
          _tmpCloudKey = _stmt.getText(_columnIndexOfCloudKey)
          val _tmpDim: Int
          _tmpDim = _stmt.getLong(_columnIndexOfDim).toInt()
          val _tmpVec: ByteArray
          _tmpVec = _stmt.getBlob(_columnIndexOfVec)
          val _tmpContentHash: Long
          _tmpContentHash = _stmt.getLong(_columnIndexOfContentHash)
          val _tmpEmbeddedAt: Long
          _tmpEmbeddedAt = _stmt.getLong(_columnIndexOfEmbeddedAt)
          _item = KbVectorEntity(_tmpMemoId,_tmpCloudKey,_tmpDim,_tmpVec,_tmpContentHash,_tmpEmbeddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM kb_vectors"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table, and the else branch returns 0 if no row
        // comes back.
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

  /**
   * The method writes one placeholder per id, so ids [3, 8] give "DELETE FROM kb_vectors WHERE
   * memoId IN (?,?)". It then binds the ids in list order.
   */
  public override suspend fun deleteByMemoIds(memoIds: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM kb_vectors WHERE memoId IN (")
    val _inputSize: Int = memoIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite bind indexes start at 1, and the index advances once per id.
        var _argIndex: Int = 1
        for (_item: Long in memoIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the delete, because DELETE returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM kb_vectors"
    return performSuspending(db, false, true) { _connection ->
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
     * No type converters are needed, because every column maps directly to a Long, Int, String or
     * ByteArray.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
