/*
 * Saves and reads agent contact rows in the agent_contacts table through a RoomDatabase, turning
 * each row into an AgentContactEntity and back. Writes go through one insert adapter built in
 * init, which binds all nineteen columns by position. all, byId and byName each prepare a SELECT
 * *, look up every column's index by name, then rebuild entities field by field in one fixed
 * constructor order. Every call runs synchronously through performBlocking, so the caller's thread
 * waits for the statement. Booleans are stored as 0/1 integers, and avatarStyle is stored as a
 * Long and narrowed back to Int on read.
 */
package com.callenia.flomo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
public class AgentContactDao_Impl(
  __db: RoomDatabase,
) : AgentContactDao {
  /**
   * Database that every method sends its statements through; it is set once in init and never
   * reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter shared by every upsert call, so its SQL is built once. Its column list and the
   * positions used in bind must stay in step.
   */
  private val __insertAdapterOfAgentContactEntity: EntityInsertAdapter<AgentContactEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE means a new row that clashes with an existing row on a unique key deletes
    // that row first. Two upserts with the same key therefore leave one row carrying the later
    // values instead of failing.
    this.__insertAdapterOfAgentContactEntity = object : EntityInsertAdapter<AgentContactEntity>() {
      // The nineteen placeholders map one-to-one, in order, onto the column list. A new column
      // must be added to this list, given another "?", and bound at the next position in bind.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `agent_contacts` (`id`,`name`,`role`,`tint`,`avatarStyle`,`avatarUri`,`providerProfileId`,`modelId`,`coreType`,`endpointId`,`workspacePath`,`cloudNs`,`memoryNs`,`identityPath`,`toolRemote`,`toolNative`,`toolDynamic`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds parameters by 1-based position, so each index must equal that column's place in the
      // INSERT list. For example, index 15 is toolRemote and 19 is updatedAt.
      protected override fun bind(statement: SQLiteStatement, entity: AgentContactEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.role)
        // tint is bound as a Long unchanged and read back with getLong, so the full 64-bit value
        // survives a round trip.
        statement.bindLong(4, entity.tint)
        // avatarStyle is an Int widened to Long for binding. all, byId and byName narrow it back
        // with toInt.
        statement.bindLong(5, entity.avatarStyle.toLong())
        statement.bindText(6, entity.avatarUri)
        statement.bindText(7, entity.providerProfileId)
        statement.bindText(8, entity.modelId)
        statement.bindText(9, entity.coreType)
        statement.bindText(10, entity.endpointId)
        statement.bindText(11, entity.workspacePath)
        statement.bindText(12, entity.cloudNs)
        statement.bindText(13, entity.memoryNs)
        statement.bindText(14, entity.identityPath)
        // SQLite has no boolean type, so each tool flag is written as 1 for true and 0 for false.
        // With toolRemote = true, position 15 receives 1.
        val _tmp: Int = if (entity.toolRemote) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        val _tmp_1: Int = if (entity.toolNative) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.toolDynamic) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
        // createdAt is the sort key for all(), so the value stored here sets where the contact
        // appears in that list.
        statement.bindLong(18, entity.createdAt)
        statement.bindLong(19, entity.updatedAt)
      }
    }
  }

  /**
   * performBlocking is called with isReadOnly = false and inTransaction = true. The insert
   * therefore runs on a writable connection inside a transaction and blocks until that transaction
   * completes.
   */
  public override fun upsert(entity: AgentContactEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAgentContactEntity.insert(_connection, entity)
  }

  /**
   * Returns every contact, oldest createdAt first. An empty table gives an empty list, not null.
   */
  public override fun all(): List<AgentContactEntity> {
    // Rows with equal createdAt values have no defined order between them, because SQLite
    // guarantees no tiebreak without a second sort key.
    val _sql: String = "SELECT * FROM agent_contacts ORDER BY createdAt ASC"
    // Runs as a read-only operation without a transaction, unlike upsert and delete.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when a column lookup or a row read
      // throws.
      try {
        // Indexes are looked up by name because the query uses SELECT *, which fixes no column
        // order in the SQL. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTint: Int = getColumnIndexOrThrow(_stmt, "tint")
        val _columnIndexOfAvatarStyle: Int = getColumnIndexOrThrow(_stmt, "avatarStyle")
        val _columnIndexOfAvatarUri: Int = getColumnIndexOrThrow(_stmt, "avatarUri")
        val _columnIndexOfProviderProfileId: Int = getColumnIndexOrThrow(_stmt, "providerProfileId")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfCoreType: Int = getColumnIndexOrThrow(_stmt, "coreType")
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfWorkspacePath: Int = getColumnIndexOrThrow(_stmt, "workspacePath")
        val _columnIndexOfCloudNs: Int = getColumnIndexOrThrow(_stmt, "cloudNs")
        val _columnIndexOfMemoryNs: Int = getColumnIndexOrThrow(_stmt, "memoryNs")
        val _columnIndexOfIdentityPath: Int = getColumnIndexOrThrow(_stmt, "identityPath")
        val _columnIndexOfToolRemote: Int = getColumnIndexOrThrow(_stmt, "toolRemote")
        val _columnIndexOfToolNative: Int = getColumnIndexOrThrow(_stmt, "toolNative")
        val _columnIndexOfToolDynamic: Int = getColumnIndexOrThrow(_stmt, "toolDynamic")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Starts empty and grows by one entity per step, in the order the query returns rows.
        val _result: MutableList<AgentContactEntity> = mutableListOf()
        // step() moves to the next result row and returns false once the rows run out. The loop
        // body therefore runs once per contact.
        while (_stmt.step()) {
          val _item: AgentContactEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTint: Long
          _tmpTint = _stmt.getLong(_columnIndexOfTint)
          val _tmpAvatarStyle: Int
          // getLong gives a 64-bit value that toInt cuts down to its low 32 bits. Any value
          // written through upsert came from an Int, so it reads back unchanged.
          _tmpAvatarStyle = _stmt.getLong(_columnIndexOfAvatarStyle).toInt()
          val _tmpAvatarUri: String
          _tmpAvatarUri = _stmt.getText(_columnIndexOfAvatarUri)
          val _tmpProviderProfileId: String
          _tmpProviderProfileId = _stmt.getText(_columnIndexOfProviderProfileId)
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpCoreType: String
          _tmpCoreType = _stmt.getText(_columnIndexOfCoreType)
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpWorkspacePath: String
          _tmpWorkspacePath = _stmt.getText(_columnIndexOfWorkspacePath)
          val _tmpCloudNs: String
          _tmpCloudNs = _stmt.getText(_columnIndexOfCloudNs)
          val _tmpMemoryNs: String
          _tmpMemoryNs = _stmt.getText(_columnIndexOfMemoryNs)
          val _tmpIdentityPath: String
          _tmpIdentityPath = _stmt.getText(_columnIndexOfIdentityPath)
          val _tmpToolRemote: Boolean
          val _tmp: Int
          // Any non-zero stored value becomes true: 1 gives true and 0 gives false. A raw 5
          // written outside upsert would also read as true.
          _tmp = _stmt.getLong(_columnIndexOfToolRemote).toInt()
          _tmpToolRemote = _tmp != 0
          val _tmpToolNative: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfToolNative).toInt()
          _tmpToolNative = _tmp_1 != 0
          val _tmpToolDynamic: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfToolDynamic).toInt()
          _tmpToolDynamic = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The arguments are passed by position, so their order must match AgentContactEntity's
          // constructor parameters exactly. Swapping two String columns here would compile and
          // silently mix up the fields.
          _item = AgentContactEntity(_tmpId,_tmpName,_tmpRole,_tmpTint,_tmpAvatarStyle,_tmpAvatarUri,_tmpProviderProfileId,_tmpModelId,_tmpCoreType,_tmpEndpointId,_tmpWorkspacePath,_tmpCloudNs,_tmpMemoryNs,_tmpIdentityPath,_tmpToolRemote,_tmpToolNative,_tmpToolDynamic,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one contact by id and returns null when no row matches.
   */
  public override fun byId(id: String): AgentContactEntity? {
    val _sql: String = "SELECT * FROM agent_contacts WHERE id = ?"
    // Read-only, non-transactional call, the same as all().
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id fills the single "?" placeholder at index 1.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTint: Int = getColumnIndexOrThrow(_stmt, "tint")
        val _columnIndexOfAvatarStyle: Int = getColumnIndexOrThrow(_stmt, "avatarStyle")
        val _columnIndexOfAvatarUri: Int = getColumnIndexOrThrow(_stmt, "avatarUri")
        val _columnIndexOfProviderProfileId: Int = getColumnIndexOrThrow(_stmt, "providerProfileId")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfCoreType: Int = getColumnIndexOrThrow(_stmt, "coreType")
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfWorkspacePath: Int = getColumnIndexOrThrow(_stmt, "workspacePath")
        val _columnIndexOfCloudNs: Int = getColumnIndexOrThrow(_stmt, "cloudNs")
        val _columnIndexOfMemoryNs: Int = getColumnIndexOrThrow(_stmt, "memoryNs")
        val _columnIndexOfIdentityPath: Int = getColumnIndexOrThrow(_stmt, "identityPath")
        val _columnIndexOfToolRemote: Int = getColumnIndexOrThrow(_stmt, "toolRemote")
        val _columnIndexOfToolNative: Int = getColumnIndexOrThrow(_stmt, "toolNative")
        val _columnIndexOfToolDynamic: Int = getColumnIndexOrThrow(_stmt, "toolDynamic")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: AgentContactEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTint: Long
          _tmpTint = _stmt.getLong(_columnIndexOfTint)
          val _tmpAvatarStyle: Int
          _tmpAvatarStyle = _stmt.getLong(_columnIndexOfAvatarStyle).toInt()
          val _tmpAvatarUri: String
          _tmpAvatarUri = _stmt.getText(_columnIndexOfAvatarUri)
          val _tmpProviderProfileId: String
          _tmpProviderProfileId = _stmt.getText(_columnIndexOfProviderProfileId)
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpCoreType: String
          _tmpCoreType = _stmt.getText(_columnIndexOfCoreType)
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpWorkspacePath: String
          _tmpWorkspacePath = _stmt.getText(_columnIndexOfWorkspacePath)
          val _tmpCloudNs: String
          _tmpCloudNs = _stmt.getText(_columnIndexOfCloudNs)
          val _tmpMemoryNs: String
          _tmpMemoryNs = _stmt.getText(_columnIndexOfMemoryNs)
          val _tmpIdentityPath: String
          _tmpIdentityPath = _stmt.getText(_columnIndexOfIdentityPath)
          val _tmpToolRemote: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfToolRemote).toInt()
          _tmpToolRemote = _tmp != 0
          val _tmpToolNative: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfToolNative).toInt()
          _tmpToolNative = _tmp_1 != 0
          val _tmpToolDynamic: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfToolDynamic).toInt()
          _tmpToolDynamic = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Uses the same positional constructor call as all(), so a field order change must be
          // made in all three read methods.
          _result = AgentContactEntity(_tmpId,_tmpName,_tmpRole,_tmpTint,_tmpAvatarStyle,_tmpAvatarUri,_tmpProviderProfileId,_tmpModelId,_tmpCoreType,_tmpEndpointId,_tmpWorkspacePath,_tmpCloudNs,_tmpMemoryNs,_tmpIdentityPath,_tmpToolRemote,_tmpToolNative,_tmpToolDynamic,_tmpCreatedAt,_tmpUpdatedAt)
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
   * Finds a contact by exact name. LIMIT 1 means at most one row comes back even when several
   * contacts share a name, and without ORDER BY which of them comes back is not defined.
   */
  public override fun byName(name: String): AgentContactEntity? {
    val _sql: String = "SELECT * FROM agent_contacts WHERE name = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The name fills the single "?" placeholder at index 1. The comparison uses SQLite's
        // default collation for that column.
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTint: Int = getColumnIndexOrThrow(_stmt, "tint")
        val _columnIndexOfAvatarStyle: Int = getColumnIndexOrThrow(_stmt, "avatarStyle")
        val _columnIndexOfAvatarUri: Int = getColumnIndexOrThrow(_stmt, "avatarUri")
        val _columnIndexOfProviderProfileId: Int = getColumnIndexOrThrow(_stmt, "providerProfileId")
        val _columnIndexOfModelId: Int = getColumnIndexOrThrow(_stmt, "modelId")
        val _columnIndexOfCoreType: Int = getColumnIndexOrThrow(_stmt, "coreType")
        val _columnIndexOfEndpointId: Int = getColumnIndexOrThrow(_stmt, "endpointId")
        val _columnIndexOfWorkspacePath: Int = getColumnIndexOrThrow(_stmt, "workspacePath")
        val _columnIndexOfCloudNs: Int = getColumnIndexOrThrow(_stmt, "cloudNs")
        val _columnIndexOfMemoryNs: Int = getColumnIndexOrThrow(_stmt, "memoryNs")
        val _columnIndexOfIdentityPath: Int = getColumnIndexOrThrow(_stmt, "identityPath")
        val _columnIndexOfToolRemote: Int = getColumnIndexOrThrow(_stmt, "toolRemote")
        val _columnIndexOfToolNative: Int = getColumnIndexOrThrow(_stmt, "toolNative")
        val _columnIndexOfToolDynamic: Int = getColumnIndexOrThrow(_stmt, "toolDynamic")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: AgentContactEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTint: Long
          _tmpTint = _stmt.getLong(_columnIndexOfTint)
          val _tmpAvatarStyle: Int
          _tmpAvatarStyle = _stmt.getLong(_columnIndexOfAvatarStyle).toInt()
          val _tmpAvatarUri: String
          _tmpAvatarUri = _stmt.getText(_columnIndexOfAvatarUri)
          val _tmpProviderProfileId: String
          _tmpProviderProfileId = _stmt.getText(_columnIndexOfProviderProfileId)
          val _tmpModelId: String
          _tmpModelId = _stmt.getText(_columnIndexOfModelId)
          val _tmpCoreType: String
          _tmpCoreType = _stmt.getText(_columnIndexOfCoreType)
          val _tmpEndpointId: String
          _tmpEndpointId = _stmt.getText(_columnIndexOfEndpointId)
          val _tmpWorkspacePath: String
          _tmpWorkspacePath = _stmt.getText(_columnIndexOfWorkspacePath)
          val _tmpCloudNs: String
          _tmpCloudNs = _stmt.getText(_columnIndexOfCloudNs)
          val _tmpMemoryNs: String
          _tmpMemoryNs = _stmt.getText(_columnIndexOfMemoryNs)
          val _tmpIdentityPath: String
          _tmpIdentityPath = _stmt.getText(_columnIndexOfIdentityPath)
          val _tmpToolRemote: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfToolRemote).toInt()
          _tmpToolRemote = _tmp != 0
          val _tmpToolNative: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfToolNative).toInt()
          _tmpToolNative = _tmp_1 != 0
          val _tmpToolDynamic: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfToolDynamic).toInt()
          _tmpToolDynamic = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = AgentContactEntity(_tmpId,_tmpName,_tmpRole,_tmpTint,_tmpAvatarStyle,_tmpAvatarUri,_tmpProviderProfileId,_tmpModelId,_tmpCoreType,_tmpEndpointId,_tmpWorkspacePath,_tmpCloudNs,_tmpMemoryNs,_tmpIdentityPath,_tmpToolRemote,_tmpToolNative,_tmpToolDynamic,_tmpCreatedAt,_tmpUpdatedAt)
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
   * Removes the contact with the given id. If no row matches, nothing changes and nothing is
   * thrown.
   */
  public override fun delete(id: String) {
    val _sql: String = "DELETE FROM agent_contacts WHERE id = ?"
    // Runs as a write inside a transaction, the same as upsert.
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // One step() executes the DELETE. The number of rows removed is not read, so callers
        // cannot tell whether anything was deleted.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a String, Long, Int or Boolean,
     * so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
