/*
 * Backs CloudFileDao with direct SQL over the cloud_files table of the given RoomDatabase. Writes
 * go through one reusable insert adapter whose INSERT OR REPLACE turns every upsert into an insert
 * or an overwrite. Each query prepares its statement, binds its single argument, and finds column
 * positions by name. It then steps through the rows, maps each one into a CloudFileEntity, and
 * closes the statement in a finally block. Reads run on a read-only connection without a
 * transaction, while upsert and both deletes run on a writable connection inside a transaction.
 * Only ttl may be NULL, and expired depends on that NULL being kept rather than turned into zero.
 */
package com.callenia.flomo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("DuplicatedCode")
public class CloudFileDao_Impl(
  __db: RoomDatabase,
) : CloudFileDao {
  /**
   * Every method runs its work on this database through performBlocking. It is assigned once in
   * init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert, so the SQL text and bind order live in one
   * place.
   */
  private val __insertAdapterOfCloudFileEntity: EntityInsertAdapter<CloudFileEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCloudFileEntity = object : EntityInsertAdapter<CloudFileEntity>() {
      // OR REPLACE removes a clashing row before the insert, so calling upsert twice with the same
      // key leaves one row holding the newer values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cloud_files` (`id`,`namespace`,`key`,`mime`,`size`,`sha256`,`localPath`,`remoteUrl`,`createdAt`,`ttl`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery, so the order of the
      // columns and the bind calls must change together.
      protected override fun bind(statement: SQLiteStatement, entity: CloudFileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.namespace)
        statement.bindText(3, entity.key)
        statement.bindText(4, entity.mime)
        statement.bindLong(5, entity.size)
        statement.bindText(6, entity.sha256)
        statement.bindText(7, entity.localPath)
        statement.bindText(8, entity.remoteUrl)
        statement.bindLong(9, entity.createdAt)
        // ttl is copied to a local so the null check smart-casts it, and a missing ttl is stored
        // as SQL NULL rather than a number.
        val _tmpTtl: Long? = entity.ttl
        if (_tmpTtl == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpTtl)
        }
      }
    }
  }

  /**
   * The call blocks the calling thread until the insert commits. A failure inside the transaction
   * is expected to surface as an exception from this call.
   */
  public override fun upsert(entity: CloudFileEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCloudFileEntity.insert(_connection, entity)
  }

  public override fun byNamespace(ns: String): List<CloudFileEntity> {
    // Rows come back newest first by createdAt, and rows with equal createdAt have no fixed order
    // among themselves.
    val _sql: String = "SELECT * FROM cloud_files WHERE namespace = ? ORDER BY createdAt DESC"
    // The arguments mean read-only and no transaction, so this read does not take the write path.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a lookup or mapping step throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        // Columns are looked up by name once, before any row is read, so the order of SELECT *
        // does not matter. A renamed or missing column throws here instead of being misread.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTtl: Int = getColumnIndexOrThrow(_stmt, "ttl")
        val _result: MutableList<CloudFileEntity> = mutableListOf()
        // step returns false once the rows run out, so an unknown namespace yields an empty list,
        // not null.
        while (_stmt.step()) {
          val _item: CloudFileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpRemoteUrl: String
          _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // NULL is checked first because reading a NULL column as a long would give 0, which
          // expired would then treat as a real time.
          val _tmpTtl: Long?
          if (_stmt.isNull(_columnIndexOfTtl)) {
            _tmpTtl = null
          } else {
            _tmpTtl = _stmt.getLong(_columnIndexOfTtl)
          }
          _item = CloudFileEntity(_tmpId,_tmpNamespace,_tmpKey,_tmpMime,_tmpSize,_tmpSha256,_tmpLocalPath,_tmpRemoteUrl,_tmpCreatedAt,_tmpTtl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most one entity: the first matching row, or null when no row has this id.
   */
  public override fun byId(id: String): CloudFileEntity? {
    val _sql: String = "SELECT * FROM cloud_files WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTtl: Int = getColumnIndexOrThrow(_stmt, "ttl")
        val _result: CloudFileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpRemoteUrl: String
          _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTtl: Long?
          if (_stmt.isNull(_columnIndexOfTtl)) {
            _tmpTtl = null
          } else {
            _tmpTtl = _stmt.getLong(_columnIndexOfTtl)
          }
          _result = CloudFileEntity(_tmpId,_tmpNamespace,_tmpKey,_tmpMime,_tmpSize,_tmpSha256,_tmpLocalPath,_tmpRemoteUrl,_tmpCreatedAt,_tmpTtl)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun expired(now: Long): List<CloudFileEntity> {
    // The query compares ttl itself with now, so ttl acts as an absolute deadline in the units of
    // now. For example, with now = 1000, a row with ttl 999 is returned, one with ttl 1000 is not,
    // and one with NULL never is.
    val _sql: String = "SELECT * FROM cloud_files WHERE ttl IS NOT NULL AND ttl < ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is bound as a long, so it must use the same units as the stored ttl values for the
        // comparison to hold.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfRemoteUrl: Int = getColumnIndexOrThrow(_stmt, "remoteUrl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTtl: Int = getColumnIndexOrThrow(_stmt, "ttl")
        // When nothing has expired, the result is an empty list.
        val _result: MutableList<CloudFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CloudFileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpRemoteUrl: String
          _tmpRemoteUrl = _stmt.getText(_columnIndexOfRemoteUrl)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTtl: Long?
          if (_stmt.isNull(_columnIndexOfTtl)) {
            _tmpTtl = null
          } else {
            _tmpTtl = _stmt.getLong(_columnIndexOfTtl)
          }
          _item = CloudFileEntity(_tmpId,_tmpNamespace,_tmpKey,_tmpMime,_tmpSize,_tmpSha256,_tmpLocalPath,_tmpRemoteUrl,_tmpCreatedAt,_tmpTtl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id. When no row matches, nothing changes and no error is raised.
   */
  public override fun delete(id: String) {
    val _sql: String = "DELETE FROM cloud_files WHERE id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The delete finishes in a single step, and its result is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every row in the namespace is removed within one transaction, so a failure partway leaves none
   * of them deleted.
   */
  public override fun deleteNamespace(ns: String) {
    val _sql: String = "DELETE FROM cloud_files WHERE namespace = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column binds as plain text or a long, so no type converters are declared.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
