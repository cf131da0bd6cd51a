/*
 * Keeps the app's memos in the Room database and lets the UI watch them as flows that map entity
 * rows to Memo objects, with a tag tree derived from them. Writes run as fire-and-forget launches
 * on a private IO scope. Most of them refresh the home-screen widget afterwards. Reads are either
 * continuous flows or one-shot snapshots that take the first emission of the DAO flow. Cloud sync
 * goes through PbSdk: the push assigns a stable cloudKey to each memo and upserts it. The pull
 * deduplicates local rows, then adopts or inserts remote rows by cloudKey or fingerprint, and
 * finally soft-deletes local keyed memos that are no longer on the server.
 */
package com.callenia.flomo.data

import android.content.Context
import android.util.Log
import com.callenia.flomo.logic.PullDecision
import com.callenia.flomo.logic.decidePull
import com.callenia.flomo.logic.dedupePlan
import com.callenia.flomo.logic.fingerprintOf
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.net.pb.RemoteMemo
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.widget.QuickMemoWidgetProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 对 Room DAO 的持久化封装，对外暴露 MemoDao 能力 + Flow。 */
class MemoRepo private constructor(context: Context) {
    private val db = FlomoDatabase.get(context)
    private val dao = db.memoDao()
    /**
     * SupervisorJob means one failed launch does not cancel the other writes that share this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val appContext: Context = context.applicationContext
    /**
     * A getter, so PbSdk.get is called again on every access instead of being cached in a field.
     */
    private val pb: PbSdk get() = PbSdk.get(appContext)

    val allMemos: Flow<List<Memo>> = dao.getAllFlow().map { list -> list.map { it.toMemo() } }
    val deletedMemos: Flow<List<Memo>> = dao.deletedFlow().map { list -> list.map { it.toMemo() } }

    // 按层级路径（父/子）把标签计数建成嵌套树
    val tagTree: Flow<List<TagNode>> = allMemos.toTagTree()

    // ---- 写操作 ----
    fun add(m: Memo) = scope.launch {
        // The caller's id and createdAt are discarded: the row is stored with id 0 and the current
        // time.
        dao.insert(m.copy(id = 0, createdAt = System.currentTimeMillis()).toEntity())
        notifyWidget()
    }

    /**
     * Unlike the other writes, update does not refresh the widget.
     */
    fun update(m: Memo) = scope.launch { dao.update(m.toEntity()) }
    suspend fun byId(id: Int): Memo? = dao.getById(id)?.toMemo()

    /** 删除不是立刻抹除，而是落到回收站。 */
    fun delete(m: Memo) = scope.launch { dao.softDelete(m.id, System.currentTimeMillis()); notifyWidget() }
    fun restore(m: Memo) = scope.launch { dao.restore(m.id); notifyWidget() }

    /** 批量软删除（只有一次 notifyWidget） */
    fun deleteMany(ids: List<Int>) = scope.launch {
        // Every memo in the batch gets the same deletion timestamp, in one DAO call.
        if (ids.isNotEmpty()) dao.softDeleteMany(ids, System.currentTimeMillis())
        notifyWidget()
    }
    fun purge(m: Memo) = scope.launch { dao.delete(m.toEntity()); notifyWidget() }

    /** 数据已变更，顺手刷新桌面挂件，让它立刻看到新笔记。 */
    private fun notifyWidget() {
        // runCatching keeps a widget failure from failing the write that has already been done.
        runCatching { QuickMemoWidgetProvider.refreshAll(appContext) }
    }

    // ---- 一次性快照 ----
    suspend fun allOnce(): List<Memo> =
        dao.getAllFlow().first().map { it.toMemo() }

    /** 一次性回收站快照。 */
    suspend fun trashedOnce(): List<Memo> =
        dao.deletedFlow().first().map { it.toMemo() }

    // ---- 导出：全库一次性快照 ----
    suspend fun exportAll(): List<Memo> = allOnce()

    /**
     * Counts consecutive days with at least one memo. For example, memos today, yesterday and
     * three days ago give 2; with nothing today but memos yesterday and the day before, the count
     * is also 2.
     */
    suspend fun streak(): Int {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        // Day keys come from each row's createdAt, formatted in the default time zone.
        val daySet = dao.getAllFlow().first().map { fmt.format(Date(it.createdAt)) }.toSet()
        val cal = Calendar.getInstance()
        // 如果今天没有记录，从昨天开始算连续天数
        if (!daySet.contains(fmt.format(cal.time))) cal.add(Calendar.DAY_OF_YEAR, -1)
        var s = 0
        while (daySet.contains(fmt.format(cal.time))) {
            s++
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        return s
    }

    // ---- 随机漫游 ----
    suspend fun random(): Memo? = dao.random()?.toMemo()
    suspend fun randomByTag(tag: String): Memo? = dao.randomByTag(tag)?.toMemo()

    /** 那年今日：按 月-日 匹配，只取一年前及更早的笔记。 */
    suspend fun randomAnniversary(): Memo? {
        // Matches on month-day only. The cutoff is a fixed 365 days (31,536,000,000 ms), not a
        // calendar year.
        val cal = SimpleDateFormat("MM-dd", Locale.CHINA)
        val today = cal.format(Date())
        val yearAgoStart = System.currentTimeMillis() - 365L * 24 * 3600 * 1000
        return dao.randomAnniversary(today, yearAgoStart)?.toMemo()
    }

    // ---- 笔记间双向链接 ----
    suspend fun outgoing(id: Int): List<Memo> {
        // A missing source memo gives an empty list; link targets that no longer exist are dropped
        // by mapNotNull, and linksTo order is kept.
        val current = dao.getById(id)?.toMemo() ?: return emptyList()
        return current.linksTo.mapNotNull { dao.getById(it)?.toMemo() }
    }
    /**
     * Finds backlinks with a full scan of a snapshot, keeping every memo whose linksTo contains
     * the id.
     */
    suspend fun backlinks(id: Int): List<Memo> =
        dao.getAllFlow().first().map { it.toMemo() }.filter { id in it.linksTo }

    // ---- AI 批注 ----
    fun appendNote(m: Memo, note: String) =
        scope.launch {
            val date = SimpleDateFormat("M月d日", Locale.CHINA).format(Date())
            val appended = "\n\n— 批注 $date：$note"
            // The note is appended to the body as "— 批注 <month>月<day>日：<note>", after a blank
            // line.
            dao.appendBody(id = m.id, text = appended)
        }

    // ---- 带链接的新增：linksTo 随笔记一起落库 ----
    fun addWithLinks(m: Memo, autoConnect: Boolean = true) =
        scope.launch {
            // Stores the memo the same way as add, but does not refresh the widget.
            dao.insert(m.copy(id = 0, createdAt = System.currentTimeMillis()).toEntity())
        }

    // ---- 标签自动补全：从全部笔记里收集唯一 tag ----
    suspend fun suggestTags(prefix: String): List<String> {
        val all = dao.getAllFlow().first().map { it.toMemo().tags }.flatten().distinct().sorted()
        // A blank prefix returns every tag; otherwise the match is case-insensitive, so "Re"
        // matches "reading". The result is sorted and has no duplicates.
        return if (prefix.isBlank()) all else all.filter { it.startsWith(prefix, ignoreCase = true) }
    }

    // ---- 私有云同步（本地笔记永远是真相源） ----
    /**
     * Runs a throttled manual sync that pulls from the cloud and then pushes. It records the
     * outcome in SyncPolicy and shows a top tip, including on the throttled path.
     */
    suspend fun sync() {
        val now = System.currentTimeMillis()
        // Manual syncs are throttled to one every 30 seconds
        if (now - SyncPolicy.lastSyncAt < 30_000) {
            TopTip.show("刚刚同步过，稍后再试")
            return
        }
        // If the pull fails, syncToCloud never runs and the whole attempt counts as a failure.
        val result = runCatching { check(pullFromCloud() && syncToCloud()) }
        SyncPolicy.markSync(appContext, result.isSuccess)
        TopTip.show(if (result.isSuccess) "已同步" else "同步失败，稍后再试")
    }

    suspend fun syncToCloud(): Boolean = syncToCloudResult().isSuccess
    /**
     * Succeeds with the number of memos pushed. Any throw, including the final check for failed
     * pushes, turns into a failed Result that is logged.
     */
    suspend fun syncToCloudResult(): Result<Int> = runCatching {
        pb.memos.ensureCloudKeyColumn()
        // 只推送未删除的笔记
        val active = allOnce().filter { it.deletedAt == 0L }
        Log.d("flomo_sync", "pushing ${active.size} memos")
        // 一次取回云端 cloudKey→rid 映射
        val rmap = pb.memos.cloudKeyIndex()
        // 给还没 UUID 的笔记分配一个稳定 key（用于跨设备去重）
        active.forEach { m ->
            if (m.cloudKey.isBlank()) dao.setCloudKey(m.id, java.util.UUID.randomUUID().toString())
        }
        // Re-reads the database so that keys assigned just above are included in what is pushed.
        val localForPush = allOnce().filter { it.deletedAt == 0L }
        var f = 0
        localForPush.forEach { m ->
            try {
                // 稳定身份：有 cloudKey 用它，无则临时生成一个
                val ck = m.cloudKey.ifBlank { java.util.UUID.randomUUID().toString() }
                // 按稳定 cloudKey 查到的云端 id（可能为空）upsert
                pb.memos.push(RemoteMemo(
                    id = "",
                    localId = m.id.toLong(),
                    title = m.title,
                    body = m.body,
                    highlight = m.highlight,
                    tags = m.tags.joinToString(","),
                    createdAt = m.createdAt,
                    cloudKey = ck,
                ), rmap[ck])
            } catch (e: Throwable) {
                // A single failed memo is counted and logged, and the loop carries on with the
                // others.
                f++
                // A key assigned in this run is cleared again, so the memo stays unbound until it is uploaded.
                if (active.any { it.id == m.id && it.cloudKey.isBlank() }) runCatching { dao.setCloudKey(m.id, "") }
                Log.d("flomo_sync", "push fail localId=${m.id}: ${e.message?.take(80)}")
            }
        }
        Log.d("flomo_sync", "push done fail=$f/${localForPush.size}")
        // error throws inside runCatching, so a partial push reports failure even though the other
        // memos were sent.
        if (f > 0) error("$f 条推送失败")
        localForPush.size
    }.onFailure { Log.d("flomo_sync", "push ex: ${it.message?.take(100)}") }

    /** 拉取全部远程笔记，按 cloudKey 跨设备去重 */
    suspend fun pullFromCloud(): Boolean = withContext(Dispatchers.IO) {
        // The whole pull returns false on any Exception; the tombstone step below has its own
        // catch.
        try {
            pb.memos.ensureCloudKeyColumn()
            // 收敛按 title+createdAt 重复的本地行
            dedupePlan(allOnce().filter { it.deletedAt == 0L }.map { Triple(it.id, it.title, it.createdAt) })
                .forEach { dao.softDelete(it, System.currentTimeMillis()) }
            // 当前活跃本地笔记
            val localActive = allOnce().filter { it.deletedAt == 0L }
            // 本地 cloudKey → id 映射（已绑定身份的笔记），只收集非空白的 cloudKey
            val knownKeys = localActive.filter { it.cloudKey.isNotBlank() }.associate { it.cloudKey to it.id }
            // 本地指纹 → id 映射
            val localFp = localActive.associateBy { fingerprintOf(it.title, it.createdAt) }.mapValues { it.value.id }

            Log.d("flomo_sync", "pullFromCloud local=${localActive.size}")

            // 逐条判定：已绑 key 跳过；有指纹→就地认领（绑 cloudKey）；全新→插入新本地 id
            pb.memos.pullAll().forEach { remote ->
                when (val d = decidePull(remote.cloudKey, remote.title, remote.createdAt, knownKeys, localFp) { UUID.randomUUID().toString() }) {
                    is PullDecision.Skip -> { /* 跳过 */ }
                    is PullDecision.Adopt -> {
                        // Binds the key locally before writing it to the remote row, so the next
                        // pull finds it in knownKeys and skips it.
                        dao.setCloudKey(d.localId, d.cloudKey)
                        // 认领后把 cloudKey 写回云端记录
                        pb.memos.patchCloudKey(remote.id, d.cloudKey)
                    }
                    is PullDecision.Insert -> {
                        // highlight is stored as null when empty, and a remote createdAt of zero
                        // or less is replaced with the current time.
                        dao.insert(
                            MemoEntity(
                                0L, remote.title, remote.body,
                                remote.highlight?.ifEmpty { null },
                                remote.tags,
                                0, 0, "来自云端",
                                remote.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                                cloudKey = d.cloudKey,
                            )
                        )
                    }
                    is PullDecision.InsertLegacy -> {
                        // The remote row had no usable key, so a fresh one is stored locally and
                        // then written back to the server.
                        dao.insert(
                            MemoEntity(
                                0L, remote.title, remote.body,
                                remote.highlight?.ifEmpty { null },
                                remote.tags,
                                0, 0, "来自云端",
                                remote.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                                cloudKey = d.newCloudKey,
                            )
                        )
                        // 新分配的 cloudKey 回写云端
                        pb.memos.patchCloudKey(remote.id, d.newCloudKey)
                    }
                }
            }

            // 墓碑收敛：本地 active 且 cloudKey 非空、但云端已没有该 cloudKey 的行，本机软删。
            try {
                // Fetches the remote list a second time, so rows inserted or patched above are
                // counted as present.
                val remoteKeys = pb.memos.pullAll().map { it.cloudKey }.filter { it.isNotBlank() }.toSet()
                val stale = allOnce().filter { it.deletedAt == 0L && it.cloudKey.isNotBlank() && !remoteKeys.contains(it.cloudKey) }
                // Local memos that have a key but are missing remotely go to the trash rather than
                // being purged.
                stale.forEach { dao.softDelete(it.id, System.currentTimeMillis()) }
                if (stale.isNotEmpty()) android.util.Log.d("flomo_sync", "tombstone reconciled ${stale.size}")
            } catch (_: Throwable) { /* 非关键 */ }

            true
        } catch (e: Exception) {
            Log.d("flomo_sync", "pull ex: ${e.javaClass.simpleName}: ${e.message?.take(100)}")
            false
        }
    }

    /**
     * Finds the remote id by local id; if there is no entry nothing is deleted, and all failures
     * are swallowed.
     */
    fun deleteRemote(m: Memo) = scope.launch {
        runCatching {
            pb.memos.remoteIdIndex()[m.id.toLong()]?.let { pb.memos.delete(it) }
        }
    }

    companion object {
        @Volatile private var inst: MemoRepo? = null
        /**
         * Double-checked locking on the volatile field, so concurrent callers get the same
         * instance.
         */
        fun get(context: Context): MemoRepo = inst ?: synchronized(this) {
            inst ?: MemoRepo(context.applicationContext).also { inst = it }
        }
    }

    /** 首次启动（库为空）写入示例笔记。 */
    init {
        scope.launch {
            // Seeding runs in the background and only when the table is empty. createdAt values
            // are now minus whole hours, for example 2 × 3,600,000 = 7,200,000 ms.
            if (dao.count() == 0) {
                val now = System.currentTimeMillis()
                listOf(
                    Memo(
                        0, "记录不是目的，连接才是。", "《卡片笔记写作法》第三章：",
                        "先记录，后整理",
                        listOf("读书/卡片笔记", "反思"), 2, 0,
                        "创建于 2 小时前", 0, now - 2 * 3600_000L
                    ),
                    Memo(
                        0, "记录的成本要低于忘记的成本", "刚在地铁上给服务号发了段语音：",
                        "1 秒内自动入库",
                        listOf("来自微信", "灵感/碎片"), 1, 0,
                        "创建于 5 小时前", 0, now - 5 * 3600_000L
                    ),
                    Memo(
                        0, "这周只写了 4 张卡片", "但有 2 张被后来的文章直接引用了。",
                        "质量来自回顾，不是数量",
                        listOf("周复盘", "反思"), 1, 0,
                        "创建于 昨天 23:14", 0, now - 26 * 3600_000L
                    ),
                ).forEach { dao.insert(it.toEntity()) }
            }
        }
    }
}
