/*
 * Stores and reads ScheduledTask rows in the scheduled_tasks table through a RoomDatabase,
 * implementing ScheduledTaskDao. Writes go through a single insert adapter whose SQL replaces any
 * row with the same id, so upsert both creates and overwrites. Every read prepares a statement,
 * binds its argument, resolves column indexes by name, maps each row back into a ScheduledTask,
 * and closes the statement in a finally block. Reads run read-only and outside a transaction,
 * while upsert and delete run as writes inside one. Each call blocks its caller until the database
 * work is done.
 */
package com.callenia.flomo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["RedundantVisibilityModifier", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "REMOVAL_OF_IDENTITY_PROJECTION", "USELESS_CAST", "RemoveRedundantQualifierName", "UNNECESSARY_NOT_NULL_ASSERTION", "ItemIsNeverUsedInspection"])
public class ScheduledTaskDao_Impl(
  __db: RoomDatabase,
) : ScheduledTaskDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert, so its column list and its bind positions must
   * stay in the same order.
   */
  private val __insertAdapterOfScheduledTask: EntityInsertAdapter<ScheduledTask>
  init {
    this.__db = __db
    this.__insertAdapterOfScheduledTask = object : EntityInsertAdapter<ScheduledTask>() {
      // OR REPLACE means an existing row with the same primary key id is replaced wholesale. Every
      // field, including lastRunAt and nextRunAt, takes the new object's values.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `scheduled_tasks` (`id`,`name`,`prompt`,`sessionId`,`intervalMinutes`,`enabled`,`lastRunAt`,`nextRunAt`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ScheduledTask) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.prompt)
        statement.bindText(4, entity.sessionId)
        statement.bindLong(5, entity.intervalMinutes.toLong())
        // Booleans are stored as 1 or 0. dueTasks filters on enabled = 1, so this mapping must
        // stay in step with that query.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.lastRunAt)
        statement.bindLong(8, entity.nextRunAt)
        statement.bindText(9, entity.createdAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. There is no per-field update here, so callers must pass
   * the whole task or other columns get overwritten.
   */
  public override fun upsert(task: ScheduledTask): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfScheduledTask.insert(_connection, task)
  }

  public override fun all(): List<ScheduledTask> {
    // Returns every task, enabled or not, with the soonest nextRunAt first. An empty table gives
    // an empty list.
    val _sql: String = "SELECT * FROM scheduled_tasks ORDER BY nextRunAt ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name, so a table missing any of these columns throws
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunAt: Int = getColumnIndexOrThrow(_stmt, "lastRunAt")
        val _columnIndexOfNextRunAt: Int = getColumnIndexOrThrow(_stmt, "nextRunAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ScheduledTask> = mutableListOf<ScheduledTask>()
        while (_stmt.step()) {
          val _item: ScheduledTask
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpIntervalMinutes: Int
          // Stored as an integer and narrowed back to Int.
          _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // Any nonzero value reads as enabled, not only 1.
          _tmpEnabled = _tmp != 0
          val _tmpLastRunAt: Long
          _tmpLastRunAt = _stmt.getLong(_columnIndexOfLastRunAt)
          val _tmpNextRunAt: Long
          _tmpNextRunAt = _stmt.getLong(_columnIndexOfNextRunAt)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          // Arguments are positional and follow the constructor's parameter order, so reordering
          // ScheduledTask's fields means updating this call as well.
          _item = ScheduledTask(_tmpId,_tmpName,_tmpPrompt,_tmpSessionId,_tmpIntervalMinutes,_tmpEnabled,_tmpLastRunAt,_tmpNextRunAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter throws partway through the
        // loop.
        _stmt.close()
      }
    }
  }

  public override fun dueTasks(now: Long): List<ScheduledTask> {
    // A task is due when it is enabled and nextRunAt is at or before now. With now = 1000,
    // nextRunAt = 1000 is included and 1001 is not, and a task left at nextRunAt = 0 is due for
    // any non-negative now. There is no ORDER BY, so the order of results is not fixed.
    val _sql: String = "SELECT * FROM scheduled_tasks WHERE enabled = 1 AND nextRunAt <= ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is the only placeholder and is bound at index 1.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunAt: Int = getColumnIndexOrThrow(_stmt, "lastRunAt")
        val _columnIndexOfNextRunAt: Int = getColumnIndexOrThrow(_stmt, "nextRunAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ScheduledTask> = mutableListOf<ScheduledTask>()
        while (_stmt.step()) {
          val _item: ScheduledTask
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpIntervalMinutes: Int
          _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpLastRunAt: Long
          _tmpLastRunAt = _stmt.getLong(_columnIndexOfLastRunAt)
          val _tmpNextRunAt: Long
          _tmpNextRunAt = _stmt.getLong(_columnIndexOfNextRunAt)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _item = ScheduledTask(_tmpId,_tmpName,_tmpPrompt,_tmpSessionId,_tmpIntervalMinutes,_tmpEnabled,_tmpLastRunAt,_tmpNextRunAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun byId(id: String): ScheduledTask? {
    val _sql: String = "SELECT * FROM scheduled_tasks WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrompt: Int = getColumnIndexOrThrow(_stmt, "prompt")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunAt: Int = getColumnIndexOrThrow(_stmt, "lastRunAt")
        val _columnIndexOfNextRunAt: Int = getColumnIndexOrThrow(_stmt, "nextRunAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ScheduledTask?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpIntervalMinutes: Int
          _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpLastRunAt: Long
          _tmpLastRunAt = _stmt.getLong(_columnIndexOfLastRunAt)
          val _tmpNextRunAt: Long
          _tmpNextRunAt = _stmt.getLong(_columnIndexOfNextRunAt)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _result = ScheduledTask(_tmpId,_tmpName,_tmpPrompt,_tmpSessionId,_tmpIntervalMinutes,_tmpEnabled,_tmpLastRunAt,_tmpNextRunAt,_tmpCreatedAt)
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
   * A single step executes the delete. An unknown id removes nothing and raises no error.
   */
  public override fun delete(id: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM scheduled_tasks WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to a text or integer type, so no type
     * converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
