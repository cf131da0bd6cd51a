/*
 * Implements the ChatSessionDao contract over a Room database by turning each call into SQL on the
 * chat_sessions table and mapping rows to and from ChatSessionEntity. Every operation gets its
 * connection from performSuspending or createFlow. Writes go through the insert adapter built in
 * init or through a prepared UPDATE or DELETE with positional bindings. Reads step a prepared
 * SELECT and rebuild entities column by column. allFlow is tied to chat_sessions, so the writes
 * here cause its collectors to receive a fresh list. Booleans are stored as 0 or 1 and read back
 * as "nonzero means true".
 */
package com.callenia.flomo.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ArrayInDataClass", "CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName",
	"RedundantVisibilityModifier", "KotlinRedundantDiagnosticSuppress", "ConstPropertyName", "RemoveRedundantQualifierName",
	"UnnecessaryOptInAnnotation")
public class ChatSessionDao_Impl(
	__db: RoomDatabase,
) : ChatSessionDao {
	private val __db: RoomDatabase

	/**
	 * Built once in init and reused by upsert. Because the SQL is INSERT OR REPLACE, upserting an
	 * existing sessionId overwrites every column of that row, including unread and pinned. Fields
	 * left at their constructor defaults therefore reset the stored values.
	 */
	private val __insertAdapterOfChatSessionEntity: EntityInsertAdapter<ChatSessionEntity>
	init {
		this.__db = __db
		this.__insertAdapterOfChatSessionEntity = object : EntityInsertAdapter<ChatSessionEntity>() {
			// The column list and placeholder order must match the bind indices 1 to 8 below.
			// Adding an entity column means updating the SQL, bind and every read mapping
			// together.
			protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_sessions` (`sessionId`,`title`,`preview`,`updatedAt`,`createdAt`,`unread`,`pinned`,`acpSessionId`) VALUES (?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: ChatSessionEntity) {
				statement.bindText(1, entity.sessionId)
				statement.bindText(2, entity.title)
				statement.bindText(3, entity.preview)
				statement.bindLong(4, entity.updatedAt)
				statement.bindLong(5, entity.createdAt)
				// SQLite integers are bound as Long, so the Int unread count is widened here and
				// narrowed back with toInt when read.
				statement.bindLong(6, entity.unread.toLong())
				// pinned is encoded as 1 or 0. The readers decode any nonzero value as true.
				val _tmp: Int = if (entity.pinned) 1 else 0
				statement.bindLong(7, _tmp.toLong())
				statement.bindText(8, entity.acpSessionId)
			}
		}
	}

	/**
	 * The flags passed to performSuspending are isReadOnly = false and inTransaction = true, so
	 * the replace runs in a write transaction.
	 */
	public override suspend fun upsert(session: ChatSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
		__insertAdapterOfChatSessionEntity.insert(_connection, session)
	}

	public override fun allFlow(): Flow<List<ChatSessionEntity>> {
		// Pinned rows (1) sort before unpinned rows (0), and each group is ordered newest
		// updatedAt first. For example, pinned A at 5 and unpinned B at 9 come out as A, then B.
		val _sql: String = "SELECT * FROM chat_sessions ORDER BY pinned DESC, updatedAt DESC"
		// Registering "chat_sessions" makes the flow rerun this block and emit a new list after
		// writes to that table.
		return createFlow(__db, false, arrayOf("chat_sessions")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				// Column positions are looked up by name once, before the row loop, because SELECT
				// * does not fix the order in code. A missing column throws here instead of
				// yielding wrong values.
				val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
				val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
				val _columnIndexOfAcpSessionId: Int = getColumnIndexOrThrow(_stmt, "acpSessionId")
				val _result: MutableList<ChatSessionEntity> = mutableListOf()
				// step returns false once rows run out, so an empty table gives an empty list.
				while (_stmt.step()) {
					val _item: ChatSessionEntity
					val _tmpSessionId: String
					_tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpPreview: String
					_tmpPreview = _stmt.getText(_columnIndexOfPreview)
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					val _tmpUnread: Int
					_tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
					val _tmpPinned: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
					_tmpPinned = _tmp != 0
					val _tmpAcpSessionId: String
					_tmpAcpSessionId = _stmt.getText(_columnIndexOfAcpSessionId)
					_item = ChatSessionEntity(_tmpSessionId,_tmpTitle,_tmpPreview,_tmpUpdatedAt,_tmpCreatedAt,_tmpUnread,_tmpPinned,_tmpAcpSessionId)
					_result.add(_item)
				}
				_result
			} finally {
				// Closing in finally releases the statement even when a column read or entity
				// constructor throws.
				_stmt.close()
			}
		}
	}

	/**
	 * Gives the same rows and order as allFlow, but as a one-time snapshot that does not track
	 * later changes.
	 */
	public override suspend fun all(): List<ChatSessionEntity> {
		val _sql: String = "SELECT * FROM chat_sessions ORDER BY pinned DESC, updatedAt DESC"
		// Uses read-only mode with no transaction, since this only selects rows.
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
				val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
				val _columnIndexOfAcpSessionId: Int = getColumnIndexOrThrow(_stmt, "acpSessionId")
				val _result: MutableList<ChatSessionEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: ChatSessionEntity
					val _tmpSessionId: String
					_tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpPreview: String
					_tmpPreview = _stmt.getText(_columnIndexOfPreview)
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					val _tmpUnread: Int
					_tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
					val _tmpPinned: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
					_tmpPinned = _tmp != 0
					val _tmpAcpSessionId: String
					_tmpAcpSessionId = _stmt.getText(_columnIndexOfAcpSessionId)
					_item = ChatSessionEntity(_tmpSessionId,_tmpTitle,_tmpPreview,_tmpUpdatedAt,_tmpCreatedAt,_tmpUnread,_tmpPinned,_tmpAcpSessionId)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override suspend fun byId(id: String): ChatSessionEntity? {
		// sessionId is the primary key, so at most one row matches. LIMIT 1 lets a single step
		// decide the result.
		val _sql: String = "SELECT * FROM chat_sessions WHERE sessionId = ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// The id must be bound before the first step, or the query runs with an unbound
				// parameter.
				_stmt.bindText(_argIndex, id)
				val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
				val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
				val _columnIndexOfAcpSessionId: Int = getColumnIndexOrThrow(_stmt, "acpSessionId")
				val _result: ChatSessionEntity?
				if (_stmt.step()) {
					val _tmpSessionId: String
					_tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpPreview: String
					_tmpPreview = _stmt.getText(_columnIndexOfPreview)
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					val _tmpUnread: Int
					_tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
					val _tmpPinned: Boolean
					val _tmp: Int
					_tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
					_tmpPinned = _tmp != 0
					val _tmpAcpSessionId: String
					_tmpAcpSessionId = _stmt.getText(_columnIndexOfAcpSessionId)
					_result = ChatSessionEntity(_tmpSessionId,_tmpTitle,_tmpPreview,_tmpUpdatedAt,_tmpCreatedAt,_tmpUnread,_tmpPinned,_tmpAcpSessionId)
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
	 * Deleting an id that does not exist affects no rows and raises no error. use closes the
	 * statement after the single step.
	 */
	public override suspend fun delete(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "DELETE FROM chat_sessions WHERE sessionId = ?"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, sessionId)
			_stmt.step()
		}
	}

	/**
	 * Resets the count to 0. If no row has this id, nothing changes.
	 */
	public override suspend fun clearUnread(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE chat_sessions SET unread = 0 WHERE sessionId = ?"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, sessionId)
			_stmt.step()
		}
	}

	/**
	 * The increment is done inside SQL, so there is no read-then-write in Kotlin that concurrent
	 * callers could interleave. For example, a stored 2 becomes 3. A missing row is left absent
	 * and is not created.
	 */
	public override suspend fun bumpUnread(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE chat_sessions SET unread = unread + 1 WHERE sessionId = ?"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, sessionId)
			_stmt.step()
		}
	}

	/**
	 * newTitle fills the first placeholder (title) and sessionId the second (WHERE). Swapping the
	 * two indices would match on the title instead.
	 */
	public override suspend fun rename(sessionId: String, newTitle: String): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE chat_sessions SET title = ? WHERE sessionId = ?"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, newTitle)
			_argIndex = 2
			_stmt.bindText(_argIndex, sessionId)
			_stmt.step()
		}
	}

	/**
	 * Changes only preview and updatedAt. Because listings sort by updatedAt, a newer timestamp
	 * moves the session to the top of its pinned or unpinned group.
	 */
	public override suspend fun touch(
		sessionId: String,
		preview: String,
		updatedAt: Long,
	): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE chat_sessions SET preview = ?, updatedAt = ? WHERE sessionId = ?"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, preview)
			_argIndex = 2
			_stmt.bindLong(_argIndex, updatedAt)
			_argIndex = 3
			_stmt.bindText(_argIndex, sessionId)
			_stmt.step()
		}
	}

	/**
	 * Uses the same 1/0 encoding as the insert adapter, so reads decode it the same way.
	 */
	public override suspend fun setPinned(sessionId: String, pinned: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
		val _sql: String = "UPDATE chat_sessions SET pinned = ? WHERE sessionId = ?"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			val _tmp: Int = if (pinned) 1 else 0
			_stmt.bindLong(_argIndex, _tmp.toLong())
			_argIndex = 2
			_stmt.bindText(_argIndex, sessionId)
			_stmt.step()
		}
	}

	public companion object {
		/**
		 * The entity's columns are plain text and integers, so no type converters are required.
		 */
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
