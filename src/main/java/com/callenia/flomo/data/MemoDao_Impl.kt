/*
 * Maps the memos table to MemoEntity objects on top of a RoomDatabase. Writes go either through
 * three reusable adapters built once in init (insert, delete by id, full-row update) or through
 * targeted UPDATE statements, and every suspend method runs its SQL inside performSuspending on
 * the same __db. Writes pass isReadOnly false and inTransaction true; reads pass isReadOnly true
 * and inTransaction false. Reads prepare a statement, bind arguments from index 1, find column
 * indexes by name, step through the rows and rebuild entities field by field, closing the
 * statement in finally. A deletedAt of 0 means a live memo and a positive deletedAt means a
 * trashed one, and the list, count and random queries all filter on that.
 */
package com.callenia.flomo.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements MemoDao. The suppressions cover the underscore-prefixed locals and unchecked casts
 * used throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
class MemoDao_Impl(
  __db: RoomDatabase,
) : MemoDao {
  /**
   * Database that every adapter call, prepared statement and Flow in this class runs against. The
   * constructor parameter of the same name is assigned to it in init.
   */
  private val __db: RoomDatabase

  /**
   * Reused for every insert call. Its query has 13 placeholders that must line up with the 13 bind
   * calls in its bind method.
   */
  private val __insertAdapterOfMemoEntity: EntityInsertAdapter<MemoEntity>

  /**
   * Deletes by primary key only, so every other field of the passed entity is ignored.
   */
  private val __deleteAdapterOfMemoEntity: EntityDeleteOrUpdateAdapter<MemoEntity>

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfMemoEntity: EntityDeleteOrUpdateAdapter<MemoEntity>
  /**
   * The adapters hold only their SQL text and binding logic, so building them once here lets each
   * DAO call reuse them without rebuilding strings.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMemoEntity = object : EntityInsertAdapter<MemoEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. For example, an
      // entity with id 0 is stored under the next free id, such as 42, and insertAndReturnId
      // returns 42. Any non-zero id is inserted as given, and OR ABORT makes a clash with an
      // existing id fail with a constraint error instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `memos` (`id`,`title`,`body`,`highlight`,`tags`,`links`,`images`,`timeText`,`createdAt`,`linksTo`,`deletedAt`,`imagesUris`,`cloudKey`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions are 1-based and follow the column list in createQuery exactly, so a column added
      // or reordered there must be mirrored here.
      protected override fun bind(statement: SQLiteStatement, entity: MemoEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.body)
        val _tmpHighlight: String? = entity.highlight
        // highlight is the only nullable field, so it alone needs an explicit SQL NULL binding.
        // Every other column is bound directly as text or long.
        if (_tmpHighlight == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpHighlight)
        }
        statement.bindText(5, entity.tags)
        // links and images are Int on the entity and are widened to long, because SQLite integers
        // are bound as 64-bit values.
        statement.bindLong(6, entity.links.toLong())
        statement.bindLong(7, entity.images.toLong())
        statement.bindText(8, entity.timeText)
        statement.bindLong(9, entity.createdAt)
        statement.bindText(10, entity.linksTo)
        statement.bindLong(11, entity.deletedAt)
        statement.bindText(12, entity.imagesUris)
        statement.bindText(13, entity.cloudKey)
      }
    }
    this.__deleteAdapterOfMemoEntity = object : EntityDeleteOrUpdateAdapter<MemoEntity>() {
      // Removes the row outright, unlike softDelete, which only stamps deletedAt and leaves the
      // row in place.
      protected override fun createQuery(): String = "DELETE FROM `memos` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MemoEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    this.__updateAdapterOfMemoEntity = object : EntityDeleteOrUpdateAdapter<MemoEntity>() {
      // Parameter 14 feeds the WHERE clause and parameters 1 to 13 feed the SET list. OR ABORT
      // makes a constraint violation fail the statement instead of being ignored, and an entity
      // whose id matches no row changes nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `memos` SET `id` = ?,`title` = ?,`body` = ?,`highlight` = ?,`tags` = ?,`links` = ?,`images` = ?,`timeText` = ?,`createdAt` = ?,`linksTo` = ?,`deletedAt` = ?,`imagesUris` = ?,`cloudKey` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MemoEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.body)
        val _tmpHighlight: String? = entity.highlight
        if (_tmpHighlight == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpHighlight)
        }
        statement.bindText(5, entity.tags)
        statement.bindLong(6, entity.links.toLong())
        statement.bindLong(7, entity.images.toLong())
        statement.bindText(8, entity.timeText)
        statement.bindLong(9, entity.createdAt)
        statement.bindText(10, entity.linksTo)
        statement.bindLong(11, entity.deletedAt)
        statement.bindText(12, entity.imagesUris)
        statement.bindText(13, entity.cloudKey)
        // Binds the same id as parameter 1, so the row is located by its current id and keeps that
        // id.
        statement.bindLong(14, entity.id.toLong())
      }
    }
  }

  /**
   * Runs in a write transaction and returns the rowid of the new row. When entity.id was 0, this
   * is the only way the caller learns the assigned id.
   */
  public override suspend fun insert(entity: MemoEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMemoEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Runs in a write transaction. handle binds the entity's id and executes the delete, and the
   * affected-row count it returns is not passed back to the caller.
   */
  public override suspend fun delete(entity: MemoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfMemoEntity.handle(_connection, entity)
  }

  /**
   * Runs in a write transaction. Every column is overwritten from the entity, so a caller must
   * pass a fully populated entity, not only the changed fields.
   */
  public override suspend fun update(entity: MemoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMemoEntity.handle(_connection, entity)
  }

  /**
   * Emits the live memos, newest first. createFlow is registered on the memos table, so the block
   * re-runs and emits a fresh list whenever that table is written through this database.
   */
  public override fun getAllFlow(): Flow<List<MemoEntity>> {
    // deletedAt = 0 keeps trashed rows out. Ordering by createdAt DESC puts the most recently
    // created memo at index 0.
    val _sql: String = "SELECT * FROM memos WHERE deletedAt = 0 ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("memos")) {
      _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // SELECT * gives no fixed column order, so indexes are looked up by name once per query.
          // A missing column throws here, before any row is read.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
          val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
          val _columnIndexOfHighlight: Int = getColumnIndexOrThrow(_stmt, "highlight")
          val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
          val _columnIndexOfLinks: Int = getColumnIndexOrThrow(_stmt, "links")
          val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
          val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfLinksTo: Int = getColumnIndexOrThrow(_stmt, "linksTo")
          val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
          val _columnIndexOfImagesUris: Int = getColumnIndexOrThrow(_stmt, "imagesUris")
          val _columnIndexOfCloudKey: Int = getColumnIndexOrThrow(_stmt, "cloudKey")
          val _result: MutableList<MemoEntity> = mutableListOf()
          // step returns false once the rows run out, so an empty table yields an empty list,
          // never null.
          while (_stmt.step()) {
            val _item: MemoEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpTitle: String
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
            val _tmpBody: String
            _tmpBody = _stmt.getText(_columnIndexOfBody)
            val _tmpHighlight: String?
            if (_stmt.isNull(_columnIndexOfHighlight)) {
              _tmpHighlight = null
            } else {
              _tmpHighlight = _stmt.getText(_columnIndexOfHighlight)
            }
            val _tmpTags: String
            _tmpTags = _stmt.getText(_columnIndexOfTags)
            val _tmpLinks: Int
            // The column is read as a 64-bit long and narrowed with toInt, which keeps only the
            // low 32 bits for values outside the Int range.
            _tmpLinks = _stmt.getLong(_columnIndexOfLinks).toInt()
            val _tmpImages: Int
            _tmpImages = _stmt.getLong(_columnIndexOfImages).toInt()
            val _tmpTimeText: String
            _tmpTimeText = _stmt.getText(_columnIndexOfTimeText)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpLinksTo: String
            _tmpLinksTo = _stmt.getText(_columnIndexOfLinksTo)
            val _tmpDeletedAt: Long
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
            val _tmpImagesUris: String
            _tmpImagesUris = _stmt.getText(_columnIndexOfImagesUris)
            val _tmpCloudKey: String
            _tmpCloudKey = _stmt.getText(_columnIndexOfCloudKey)
            // Arguments are positional, so their order must match MemoEntity's constructor
            // parameters, not the SELECT column order.
            _item = MemoEntity(_tmpId,_tmpTitle,_tmpBody,_tmpHighlight,_tmpTags,_tmpLinks,_tmpImages,_tmpTimeText,_tmpCreatedAt,_tmpLinksTo,_tmpDeletedAt,_tmpImagesUris,_tmpCloudKey)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
    }
  }

  /**
   * Emits the trashed memos, with the most recently trashed first. It re-runs on any write to
   * memos, including softDelete, softDeleteMany and restore, so rows move between this list and
   * getAllFlow.
   */
  public override fun deletedFlow(): Flow<List<MemoEntity>> {
    // deletedAt > 0 is the complement of the live filter, so a row with deletedAt 0 never appears
    // here.
    val _sql: String = "SELECT * FROM memos WHERE deletedAt > 0 ORDER BY deletedAt DESC"
    return createFlow(__db, false, arrayOf("memos")) {
      _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
          val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
          val _columnIndexOfHighlight: Int = getColumnIndexOrThrow(_stmt, "highlight")
          val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
          val _columnIndexOfLinks: Int = getColumnIndexOrThrow(_stmt, "links")
          val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
          val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfLinksTo: Int = getColumnIndexOrThrow(_stmt, "linksTo")
          val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
          val _columnIndexOfImagesUris: Int = getColumnIndexOrThrow(_stmt, "imagesUris")
          val _columnIndexOfCloudKey: Int = getColumnIndexOrThrow(_stmt, "cloudKey")
          val _result: MutableList<MemoEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: MemoEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpTitle: String
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
            val _tmpBody: String
            _tmpBody = _stmt.getText(_columnIndexOfBody)
            val _tmpHighlight: String?
            if (_stmt.isNull(_columnIndexOfHighlight)) {
              _tmpHighlight = null
            } else {
              _tmpHighlight = _stmt.getText(_columnIndexOfHighlight)
            }
            val _tmpTags: String
            _tmpTags = _stmt.getText(_columnIndexOfTags)
            val _tmpLinks: Int
            _tmpLinks = _stmt.getLong(_columnIndexOfLinks).toInt()
            val _tmpImages: Int
            _tmpImages = _stmt.getLong(_columnIndexOfImages).toInt()
            val _tmpTimeText: String
            _tmpTimeText = _stmt.getText(_columnIndexOfTimeText)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpLinksTo: String
            _tmpLinksTo = _stmt.getText(_columnIndexOfLinksTo)
            val _tmpDeletedAt: Long
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
            val _tmpImagesUris: String
            _tmpImagesUris = _stmt.getText(_columnIndexOfImagesUris)
            val _tmpCloudKey: String
            _tmpCloudKey = _stmt.getText(_columnIndexOfCloudKey)
            _item = MemoEntity(_tmpId,_tmpTitle,_tmpBody,_tmpHighlight,_tmpTags,_tmpLinks,_tmpImages,_tmpTimeText,_tmpCreatedAt,_tmpLinksTo,_tmpDeletedAt,_tmpImagesUris,_tmpCloudKey)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
    }
  }

  /**
   * Looks up one memo by primary key in a read-only block. It does not filter on deletedAt, so it
   * can return a trashed memo, and it returns null when no row has that id.
   */
  public override suspend fun getById(id: Int): MemoEntity? {
    val _sql: String = "SELECT * FROM memos WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Statement arguments are 1-based, so the only placeholder is index 1.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfHighlight: Int = getColumnIndexOrThrow(_stmt, "highlight")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLinks: Int = getColumnIndexOrThrow(_stmt, "links")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLinksTo: Int = getColumnIndexOrThrow(_stmt, "linksTo")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfImagesUris: Int = getColumnIndexOrThrow(_stmt, "imagesUris")
        val _columnIndexOfCloudKey: Int = getColumnIndexOrThrow(_stmt, "cloudKey")
        val _result: MemoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpHighlight: String?
          if (_stmt.isNull(_columnIndexOfHighlight)) {
            _tmpHighlight = null
          } else {
            _tmpHighlight = _stmt.getText(_columnIndexOfHighlight)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLinks: Int
          _tmpLinks = _stmt.getLong(_columnIndexOfLinks).toInt()
          val _tmpImages: Int
          _tmpImages = _stmt.getLong(_columnIndexOfImages).toInt()
          val _tmpTimeText: String
          _tmpTimeText = _stmt.getText(_columnIndexOfTimeText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLinksTo: String
          _tmpLinksTo = _stmt.getText(_columnIndexOfLinksTo)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpImagesUris: String
          _tmpImagesUris = _stmt.getText(_columnIndexOfImagesUris)
          val _tmpCloudKey: String
          _tmpCloudKey = _stmt.getText(_columnIndexOfCloudKey)
          _result = MemoEntity(_tmpId,_tmpTitle,_tmpBody,_tmpHighlight,_tmpTags,_tmpLinks,_tmpImages,_tmpTimeText,_tmpCreatedAt,_tmpLinksTo,_tmpDeletedAt,_tmpImagesUris,_tmpCloudKey)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts live memos only, matching what getAllFlow emits.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM memos WHERE deletedAt = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns exactly one row even on an empty table, so the value comes from the
        // column. The else branch returns 0 only if no row comes back at all.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the single unnamed result column, so it is read by position 0 instead of
          // by name.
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
   * ORDER BY RANDOM() LIMIT 1 picks one live memo. The result is null when there are no live
   * memos.
   */
  public override suspend fun random(): MemoEntity? {
    val _sql: String = "SELECT * FROM memos WHERE deletedAt = 0 ORDER BY RANDOM() LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfHighlight: Int = getColumnIndexOrThrow(_stmt, "highlight")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLinks: Int = getColumnIndexOrThrow(_stmt, "links")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLinksTo: Int = getColumnIndexOrThrow(_stmt, "linksTo")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfImagesUris: Int = getColumnIndexOrThrow(_stmt, "imagesUris")
        val _columnIndexOfCloudKey: Int = getColumnIndexOrThrow(_stmt, "cloudKey")
        val _result: MemoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpHighlight: String?
          if (_stmt.isNull(_columnIndexOfHighlight)) {
            _tmpHighlight = null
          } else {
            _tmpHighlight = _stmt.getText(_columnIndexOfHighlight)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLinks: Int
          _tmpLinks = _stmt.getLong(_columnIndexOfLinks).toInt()
          val _tmpImages: Int
          _tmpImages = _stmt.getLong(_columnIndexOfImages).toInt()
          val _tmpTimeText: String
          _tmpTimeText = _stmt.getText(_columnIndexOfTimeText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLinksTo: String
          _tmpLinksTo = _stmt.getText(_columnIndexOfLinksTo)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpImagesUris: String
          _tmpImagesUris = _stmt.getText(_columnIndexOfImagesUris)
          val _tmpCloudKey: String
          _tmpCloudKey = _stmt.getText(_columnIndexOfCloudKey)
          _result = MemoEntity(_tmpId,_tmpTitle,_tmpBody,_tmpHighlight,_tmpTags,_tmpLinks,_tmpImages,_tmpTimeText,_tmpCreatedAt,_tmpLinksTo,_tmpDeletedAt,_tmpImagesUris,_tmpCloudKey)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one random live memo whose tags text contains tag anywhere, or null when none match.
   */
  public override suspend fun randomByTag(tag: String): MemoEntity? {
    // The pattern is built in SQL as '%' + tag + '%', so this is a substring match. For example,
    // tag "work" matches a tags value of "homework". An empty tag produces '%%', which matches
    // every live memo.
    val _sql: String = "SELECT * FROM memos WHERE deletedAt = 0 AND tags LIKE '%' || ? || '%' ORDER BY RANDOM() LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // tag is bound as a value, not spliced into the SQL, so the query text stays the same for
        // every tag.
        _stmt.bindText(_argIndex, tag)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfHighlight: Int = getColumnIndexOrThrow(_stmt, "highlight")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLinks: Int = getColumnIndexOrThrow(_stmt, "links")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLinksTo: Int = getColumnIndexOrThrow(_stmt, "linksTo")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfImagesUris: Int = getColumnIndexOrThrow(_stmt, "imagesUris")
        val _columnIndexOfCloudKey: Int = getColumnIndexOrThrow(_stmt, "cloudKey")
        val _result: MemoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpHighlight: String?
          if (_stmt.isNull(_columnIndexOfHighlight)) {
            _tmpHighlight = null
          } else {
            _tmpHighlight = _stmt.getText(_columnIndexOfHighlight)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLinks: Int
          _tmpLinks = _stmt.getLong(_columnIndexOfLinks).toInt()
          val _tmpImages: Int
          _tmpImages = _stmt.getLong(_columnIndexOfImages).toInt()
          val _tmpTimeText: String
          _tmpTimeText = _stmt.getText(_columnIndexOfTimeText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLinksTo: String
          _tmpLinksTo = _stmt.getText(_columnIndexOfLinksTo)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpImagesUris: String
          _tmpImagesUris = _stmt.getText(_columnIndexOfImagesUris)
          val _tmpCloudKey: String
          _tmpCloudKey = _stmt.getText(_columnIndexOfCloudKey)
          _result = MemoEntity(_tmpId,_tmpTitle,_tmpBody,_tmpHighlight,_tmpTags,_tmpLinks,_tmpImages,_tmpTimeText,_tmpCreatedAt,_tmpLinksTo,_tmpDeletedAt,_tmpImagesUris,_tmpCloudKey)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one random live memo created on the given calendar day in an earlier period, or null
   * when none match. Only memos with createdAt strictly less than before are candidates.
   */
  public override suspend fun randomAnniversary(monthDay: String, before: Long): MemoEntity? {
    // createdAt is taken as epoch milliseconds and divided by 1000 for 'unixepoch'. The integer
    // division drops the milliseconds, so 1500 becomes 1. The day is formatted in the device's
    // local time as a zero-padded 'MM-DD', so monthDay must use the same form, such as "03-07", to
    // match.
    val _sql: String = "SELECT * FROM memos WHERE deletedAt = 0 AND createdAt < ? AND strftime('%m-%d', createdAt / 1000, 'unixepoch', 'localtime') = ? ORDER BY RANDOM() LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind order follows the placeholders in the SQL, so before goes first and monthDay
        // second, the reverse of the parameter order.
        _stmt.bindLong(_argIndex, before)
        _argIndex = 2
        _stmt.bindText(_argIndex, monthDay)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfHighlight: Int = getColumnIndexOrThrow(_stmt, "highlight")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLinks: Int = getColumnIndexOrThrow(_stmt, "links")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLinksTo: Int = getColumnIndexOrThrow(_stmt, "linksTo")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfImagesUris: Int = getColumnIndexOrThrow(_stmt, "imagesUris")
        val _columnIndexOfCloudKey: Int = getColumnIndexOrThrow(_stmt, "cloudKey")
        val _result: MemoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpHighlight: String?
          if (_stmt.isNull(_columnIndexOfHighlight)) {
            _tmpHighlight = null
          } else {
            _tmpHighlight = _stmt.getText(_columnIndexOfHighlight)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLinks: Int
          _tmpLinks = _stmt.getLong(_columnIndexOfLinks).toInt()
          val _tmpImages: Int
          _tmpImages = _stmt.getLong(_columnIndexOfImages).toInt()
          val _tmpTimeText: String
          _tmpTimeText = _stmt.getText(_columnIndexOfTimeText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLinksTo: String
          _tmpLinksTo = _stmt.getText(_columnIndexOfLinksTo)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpImagesUris: String
          _tmpImagesUris = _stmt.getText(_columnIndexOfImagesUris)
          val _tmpCloudKey: String
          _tmpCloudKey = _stmt.getText(_columnIndexOfCloudKey)
          _result = MemoEntity(_tmpId,_tmpTitle,_tmpBody,_tmpHighlight,_tmpTags,_tmpLinks,_tmpImages,_tmpTimeText,_tmpCreatedAt,_tmpLinksTo,_tmpDeletedAt,_tmpImagesUris,_tmpCloudKey)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the id of a row carrying this cloud key, or null when there is none. It does not check
   * deletedAt, so a trashed row is found too.
   */
  public override suspend fun findIdByCloudKey(cloudKey: String): Int? {
    val _sql: String = "SELECT id FROM memos WHERE cloudKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cloudKey)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Appends text to the existing body inside SQL, so the current body is never read into memory.
   * For example, a body of "abc" with text "de" becomes "abcde". An id that matches no row changes
   * nothing.
   */
  public override suspend fun appendBody(id: Int, text: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE memos SET body = body || ? WHERE id = ?"
    // use closes the statement when the block ends, including when step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, text)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id.toLong())
      // A single step executes the UPDATE. The statement returns no rows, so its result is not
      // used.
      _stmt.step()
    }
  }

  /**
   * Moves a memo to the trash by stamping deletedAt, which takes it out of getAllFlow, count and
   * the random queries and puts it into deletedFlow. Passing 0 would leave it live, since 0 is the
   * live marker.
   */
  public override suspend fun softDelete(id: Int, deletedAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE memos SET deletedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, deletedAt)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    }
  }

  /**
   * The IN list length depends on ids, so the SQL is assembled per call instead of held as a
   * constant. For ids [3, 8, 9], the SQL is UPDATE memos SET deletedAt = ? WHERE id IN (?,?,?),
   * with deletedAt at index 1 and the ids at indexes 2 to 4.
   */
  public override suspend fun softDeleteMany(ids: List<Int>, deletedAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE memos SET deletedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends _inputSize comma-separated question marks. An empty ids list leaves the parentheses
    // empty.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, deletedAt)
      // Index 1 is already taken by deletedAt, so the ids are bound from index 2 upward, in list
      // order.
      _argIndex = 2
      for (_item: Int in ids) {
        _stmt.bindLong(_argIndex, _item.toLong())
        _argIndex++
      }
      // One step runs the whole batch as a single UPDATE inside the write transaction, so all
      // listed rows get the same deletedAt.
      _stmt.step()
    }
  }

  /**
   * Sets deletedAt back to 0, which returns the memo to getAllFlow, count and the random queries
   * and removes it from deletedFlow.
   */
  public override suspend fun restore(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE memos SET deletedAt = 0 WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    }
  }

  /**
   * Changes only the cloudKey column of one row. findIdByCloudKey reads the value stored here.
   */
  public override suspend fun setCloudKey(id: Int, cloudKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE memos SET cloudKey = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, cloudKey)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    }
  }

  /**
   * Every column maps straight to text or an integer through bindText, bindLong, getText and
   * getLong, so no type converters are needed and the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
