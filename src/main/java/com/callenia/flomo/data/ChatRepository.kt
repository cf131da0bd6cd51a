/*
 * Keeps the app's chat state in memory as StateFlows (sessions, per-session message lists, the
 * send queue, busy sessions and the open session) and mirrors every change to storage through row
 * helpers launched on the IO dispatcher. A send goes through send, which either answers a pending
 * ask, queues the text while the session is busy, or starts a turn in reallySend. The turn streams
 * updates from the active ACP client into applyEvent, which reduces each event into the assistant
 * message. When a turn ends, its finally block clears busy state and drains the next queued
 * message for that session. Compound updates of the flows and plain maps happen under stateLock,
 * and init must run first because persistence needs appContext.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.agent.acp.Acp
import com.callenia.flomo.agent.acp.AcpClient
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.bridge.ChatStreamEvent
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.agent.loop.AgentLoop
import com.callenia.flomo.agent.loop.SessionKey
import com.callenia.flomo.agent.tools.UserInteractionTools
import com.callenia.flomo.ui.chat.Artifact
import com.callenia.flomo.ui.chat.ChatMsg
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.chat.QueueMsg
import com.callenia.flomo.ui.chat.ToolRun
import com.callenia.flomo.ui.chat.ToolStatus
import com.callenia.flomo.ui.chat.excerpt
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray
import org.json.JSONObject

object ChatRepository {

    data class RemoteSession(val id: String, val cwd: String)

    /**
     * Runs on the main dispatcher with a SupervisorJob, so one failing turn or write does not
     * cancel the other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Guards every read-modify-write of the flows and the plain maps below, since each update
     * replaces the whole value.
     */
    private val stateLock = Any()
    @Volatile private var inited = false
    /**
     * Suffix counter for uid, so ids made in the same millisecond still differ.
     */
    private var seq = 0

    private val _sessions = MutableStateFlow<List<ChatSession>>(emptyList())
    val sessions: StateFlow<List<ChatSession>> = _sessions

    private val _messages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    val messages: StateFlow<Map<String, List<ChatMsg>>> = _messages

    private val _queue = MutableStateFlow<List<QueueMsg>>(emptyList())
    val queue: StateFlow<List<QueueMsg>> = _queue

    private val _busySids = MutableStateFlow<Set<String>>(emptySet())
    val busySids: StateFlow<Set<String>> = _busySids

    private val _currentId = MutableStateFlow("")
    val currentId: StateFlow<String> = _currentId

    /**
     * True only when the open session is one of the busy ones, e.g. busySids {s1, s2} with
     * currentId s2 gives true and currentId s3 gives false.
     */
    val busy: StateFlow<Boolean> = combine(_busySids, _currentId) { set, id -> id in set }
        .stateIn(scope, SharingStarted.Eagerly, false)

    fun currentMessages(): List<ChatMsg> = synchronized(stateLock) { _messages.value[_currentId.value] ?: emptyList() }

    /**
     * One running turn job per session id, cancelled by stopGenerating and removed when the turn's
     * finally block runs.
     */
    private val turnJobs = mutableMapOf<String, Job>()
    private const val MAX_PARALLEL_TURNS = 3

    /**
     * Maps an assistant message id to the interaction id of the ask or authorize request it is
     * waiting on; cleared on resolve, Done, Cancelled or delete.
     */
    private val pendingInteractions = mutableMapOf<String, String>()

    /**
     * Ids of messages that have received Done or Cancelled; applyEvent drops any later event for
     * them.
     */
    private val closedMsgIds = Collections.synchronizedSet(HashSet<String>())

    /**
     * Maps a queued message id to its session id, because QueueMsg itself carries no session.
     */
    private val queueSids = mutableMapOf<String, String>()

    @Volatile private var appContext: Context? = null
    private const val LLM_PREFIX = "chat:"

    /**
     * Per-session pairs whose first element is reset when the session is removed.
     */
    private val loops = mutableMapOf<String, Pair<AgentLoop?, Any?>>()

    /**
     * Double-checked start-up: the volatile flag lets repeat calls return without locking, and the
     * second check stops two racing callers from both initialising. Runtime set-up and state
     * loading run after the lock is released.
     */
    fun init(context: Context) {
        if (inited) return
        synchronized(stateLock) {
            if (inited) return
            appContext = context.applicationContext
            inited = true
        }
        AgentRuntime.init(context)
        scope.launch(Dispatchers.IO) { loadState(context) }
    }

    /**
     * Switches the open session and clears its unread count in memory before loading its messages
     * from storage on IO.
     */
    fun openSession(id: String) {
        synchronized(stateLock) {
            _currentId.value = id
            _sessions.value = _sessions.value.map { if (it.id == id) it.copy(unread = 0) else it }
        }
        val context = appContext ?: return
        scope.launch(Dispatchers.IO) { loadSessionMessages(context, id) }
    }

    /**
     * Prepends an empty session with a millisecond-based id, gives it an empty message list and
     * opens it.
     */
    fun newChat() {
        val id = "s" + System.currentTimeMillis()
        val session = ChatSession(id, "新对话", now(), "", 0)
        synchronized(stateLock) {
            _sessions.value = listOf(session) + _sessions.value
            _messages.value = _messages.value + (id to emptyList())
            _currentId.value = id
        }
        if (appContext == null) return
        scope.launch(Dispatchers.IO) { persistNewChat(session) }
    }

    /**
     * Clears everything tied to the session: closed-message flags of its messages, its queued
     * entries and their mappings, and its stored rows. If it was open, the first remaining session
     * becomes current, or "" when none is left.
     */
    fun removeSession(id: String) {
        synchronized(stateLock) {
            _messages.value[id]?.forEach { closedMsgIds.remove(it.id) }
            _sessions.value = _sessions.value.filter { it.id != id }
            _messages.value = _messages.value - id
            _queue.value = _queue.value.filter { queueSids[it.id] != id }
            queueSids.entries.removeAll { it.value == id }
            if (_currentId.value == id) {
                _currentId.value = _sessions.value.firstOrNull()?.id ?: ""
            }
        }
        loops.remove(id)?.first?.reset()
        val context = appContext ?: return
        scope.launch(Dispatchers.IO) { removeSessionRows(context, id) }
    }

    fun renameSession(id: String, title: String) {
        val safe = title.trim()
        if (safe.isEmpty()) return
        synchronized(stateLock) {
            _sessions.value = _sessions.value.map { if (it.id == id) it.copy(title = safe) else it }
        }
        val context = appContext ?: return
        scope.launch(Dispatchers.IO) { renameSessionRow(context, id, safe) }
    }

    /**
     * Copies the source's message list under a new id, so the fork starts with the same messages
     * and the same message ids, and opens it.
     */
    fun forkSession(id: String) {
        val src = _sessions.value.find { it.id == id } ?: return
        val newId = "s" + System.currentTimeMillis()
        val session = ChatSession(newId, src.title + " · fork", now(), src.preview, 0)
        synchronized(stateLock) {
            _sessions.value = listOf(session) + _sessions.value
            _messages.value = _messages.value + (newId to (_messages.value[id] ?: emptyList()))
            _currentId.value = newId
        }
        val context = appContext ?: return
        scope.launch(Dispatchers.IO) { forkSessionRows(context, session, id, newId) }
    }

    /**
     * Builds a Markdown transcript: a title heading (a fixed title when blank), an export time,
     * then each message with its time. Assistant entries add a collapsible reasoning block when
     * present and one line per tool, with its result cut to 80 characters.
     */
    fun exportSession(id: String): String {
        val session = _sessions.value.firstOrNull { it.id == id } ?: return ""
        val msgs = _messages.value[id] ?: emptyList()
        return buildString {
            append("# ${session.title.ifBlank { "对话" }}\n\n")
            append("> 导出时间：${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())}\n\n")
            msgs.forEach { m ->
                val time = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(m.time))
                if (m.isUser) append("**我** ($time)\n${m.text}\n\n")
                else {
                    append("**AI** ($time)\n")
                    if (m.reasoning.isNotBlank()) append("<details><summary>思考过程</summary>\n${m.reasoning}\n</details>\n")
                    append(m.text + "\n")
                    if (m.tools.isNotEmpty()) {
                        m.tools.forEach { t -> append("- 🔧 ```${t.name}``` ${t.status} ${if (t.result.isNotBlank()) "→ ${t.result.take(80)}" else ""}\n") }
                    }
                    append("\n")
                }
            }
        }
    }

    /**
     * pinnedNow takes the flipped value from inside the map, so the stored row gets the same state
     * the flow now shows; it stays false when no session matches.
     */
    fun togglePin(id: String) {
        var pinnedNow = false
        synchronized(stateLock) {
            _sessions.value = _sessions.value.map { s ->
                if (s.id == id) s.copy(pinned = !s.pinned).also { pinnedNow = it.pinned } else s
            }
        }
        val context = appContext ?: return
        scope.launch(Dispatchers.IO) { togglePinRow(context, id, pinnedNow) }
    }

    /**
     * Called by applyEvent for events in sessions that are not open.
     */
    private fun bumpUnread(sid: String) {
        synchronized(stateLock) {
            _sessions.value = _sessions.value.map { if (it.id == sid) it.copy(unread = it.unread + 1) else it }
        }
        val context = appContext ?: return
        scope.launch(Dispatchers.IO) { bumpUnreadRow(context, sid) }
    }

    /**
     * Sets the session's update time to now and its preview to the excerpt of the given text, in
     * memory and in storage.
     */
    fun touchSession(sid: String, preview: String) {
        val safe = excerpt(preview)
        synchronized(stateLock) {
            _sessions.value = _sessions.value.map {
                if (it.id == sid) it.copy(updatedAt = now(), preview = safe) else it
            }
        }
        val context = appContext ?: return
        scope.launch(Dispatchers.IO) { touchSessionRow(context, sid, safe) }
    }

    /**
     * Blank text with no attachments is ignored, and "/demo" seeds the demo session instead of
     * sending.
     */
    fun send(text: String, ref: ChatMsg? = null, attachments: List<String> = emptyList(), images: List<String> = emptyList()) {
        val input = text.trim()
        if (input.isEmpty() && attachments.isEmpty()) return
        if (input == "/demo") { seedDemo(); return }
        val sid = _currentId.value
        // A pending interaction counts only if its interaction id starts with "ask_" and its
        // message is in the open session; then the typed text becomes the answer instead of a new
        // turn.
        val pendingId = synchronized(stateLock) {
            pendingInteractions.entries.firstOrNull { it.value.startsWith("ask_") }?.key
                ?.takeIf { id -> _messages.value[sid]?.any { it.id == id } == true }
        }
        if (pendingId != null) {
            appendMessage(sid, ChatMsg(uid(), isUser = true, text = input, time = now(), quote = quoteOf(ref)))
            resolveInteraction(pendingId, input)
            return
        }
        // A busy session queues the text, so one session never runs two turns at once.
        if (sid in _busySids.value) enqueue(sid, input) else reallySend(sid, input, ref, attachments, images)
    }

    /**
     * Takes the first unpaused queued entry for this session. The return inside the lock exits
     * drainQueue when nothing qualifies. The entry is sent as a plain message without quote,
     * attachments or images.
     */
    private fun drainQueue(sid: String) {
        val next = synchronized(stateLock) {
            val n = _queue.value.firstOrNull { !it.paused && queueSids[it.id] == sid } ?: return
            _queue.value = _queue.value.filter { it.id != n.id }
            queueSids.remove(n.id)
            n
        }
        appContext?.let { ctx -> scope.launch(Dispatchers.IO) { drainQueueRow(ctx, next) } }
        reallySend(sid, next.text, null)
    }

    /**
     * Finds the owning session by searching every session's list for the id, so callers need only
     * the message id; a missing id is a no-op. The updated message is persisted.
     */
    private fun updateMessage(id: String, transform: (ChatMsg) -> ChatMsg) {
        synchronized(stateLock) {
            val sid = _messages.value.entries.firstOrNull { e -> e.value.any { it.id == id } }?.key ?: return
            val list = _messages.value[sid] ?: return
            val updatedList = list.map { if (it.id == id) transform(it) else it }
            _messages.value = _messages.value + (sid to updatedList)
            val updated = updatedList.find { it.id == id }
            if (updated != null) persistMessage(sid, updated)
        }
    }

    fun bindRemoteSession(remoteId: String) {
        val sid = _currentId.value
        _sessions.value = _sessions.value.map { if (it.id == sid) it.copy(acpSessionId = remoteId) else it }
        _sessions.value.firstOrNull { it.id == sid }?.let { persistSession(it) }
    }

    /**
     * Also drops the message's pending interaction and closed flag, so no stale entry points at a
     * message that is gone.
     */
    fun deleteMsg(id: String) {
        synchronized(stateLock) {
            val sid = _messages.value.entries.firstOrNull { e -> e.value.any { it.id == id } }?.key ?: return
            val msgList = _messages.value[sid] ?: emptyList()
            _messages.value = _messages.value + (sid to msgList.filterNot { it.id == id })
            pendingInteractions.remove(id); closedMsgIds.remove(id)
        }
        appContext?.let { ctx -> scope.launch(Dispatchers.IO) { deleteMsgRows(ctx, id) } }
    }

    /**
     * Does nothing if the message or tool is missing or the tool is already running. Otherwise it
     * shows the tool as running with a placeholder result before the retry runs on IO.
     */
    fun retryTool(msgId: String, toolId: String) {
        val allMsgs = _messages.value.values.flatten()
        val targetMsg = allMsgs.find { it.id == msgId } ?: return
        val run = targetMsg.tools.find { it.id == toolId } ?: return
        if (run.status == ToolStatus.RUNNING) return
        updateMessage(msgId) { m ->
            m.copy(tools = m.tools.map { if (it.id == toolId) it.copy(status = ToolStatus.RUNNING, result = "重试中…") else it })
        }
        CoroutineScope(Dispatchers.IO).launch {
            retryToolRun(run, msgId, toolId)
        }
    }

    /**
     * The flipped entry is persisted only when it still has a session mapping.
     */
    fun togglePause(id: String) {
        synchronized(stateLock) {
            _queue.value = _queue.value.map { if (it.id == id) it.copy(paused = !it.paused) else it }
        }
        val sid = queueSids[id] ?: return
        val updated = _queue.value.find { it.id == id } ?: return
        persistQueue(updated, sid)
    }

    /**
     * Each queued text gets its own uid and a session mapping, in memory and in storage.
     */
    private fun enqueue(sid: String, text: String) {
        val q = QueueMsg(uid(), text)
        synchronized(stateLock) {
            _queue.value = _queue.value + q
            queueSids[q.id] = sid
        }
        persistQueue(q, sid)
    }

    fun cancelQueue(id: String) {
        synchronized(stateLock) {
            _queue.value = _queue.value.filter { it.id != id }
            queueSids.remove(id)
        }
        val context = appContext ?: return
        scope.launch(Dispatchers.IO) { cancelQueueRow(context, id) }
    }

    /**
     * Order matters: open streaming states are closed as cancelled first, then the job is
     * cancelled, then the session's queue is paused. drainQueue skips paused entries, so the queue
     * is not auto-sent when the cancelled turn's finally block runs.
     */
    fun stopGenerating() {
        val sid = _currentId.value
        finalizeStopped(sid)
        turnJobs.remove(sid)?.cancel()
        pauseQueue(sid)
    }

    /**
     * Every assistant message still streaming, reasoning, running a tool or awaiting an
     * interaction gets a Cancelled event. Messages awaiting an interaction also get a fixed
     * resolved label.
     */
    private fun finalizeStopped(sid: String) {
        synchronized(stateLock) {
            val list = _messages.value[sid] ?: return
            list.forEach { m ->
                val hadPending = m.id in pendingInteractions
                if (!m.isUser && (m.streaming || m.reasoningStreaming || m.tools.any { it.status == ToolStatus.RUNNING } || hadPending)) {
                    applyEvent(sid, m.id, ChatStreamEvent.Cancelled)
                }
                if (hadPending) updateMessage(m.id) { it.copy(resolved = "已停止") }
            }
        }
    }

    /**
     * Reduces one stream event into the message with that id in that session. Events for closed or
     * missing messages are dropped.
     */
    private fun applyEvent(sid: String, msgId: String, event: ChatStreamEvent) {
        synchronized(stateLock) {
            if (msgId in closedMsgIds) return
            val list = _messages.value[sid] ?: return
            val idx = list.indexOfFirst { it.id == msgId }
            if (idx < 0) return
            val updated = reduce(list[idx], event)
            val newList = list.toMutableList()
            newList[idx] = updated
            _messages.value = _messages.value + (sid to newList)
            // Ask and authorize events record the interaction id to answer later. Done and
            // Cancelled close the message; the closing event itself still applies because the
            // closed check came first.
            when (event) {
                is ChatStreamEvent.AskUser -> pendingInteractions[msgId] = event.id
                is ChatStreamEvent.Authorize -> pendingInteractions[msgId] = event.id
                ChatStreamEvent.Done, ChatStreamEvent.Cancelled -> {
                    closedMsgIds += msgId; pendingInteractions -= msgId
                }
                else -> {}
            }
            // Answer text chunks skip the storage write and the unread bump, so a long reply does
            // not cause one write per chunk. The next non-chunk event persists the whole message.
            if (event !is ChatStreamEvent.AnswerDelta) {
                persistMessage(sid, updated)
                if (sid != _currentId.value) bumpUnread(sid)
            }
        }
    }

    /**
     * Marks every queued entry of the session as paused and persists each paused entry, including
     * ones already paused.
     */
    private fun pauseQueue(sid: String) {
        val paused = synchronized(stateLock) {
            _queue.value = _queue.value.map { if (queueSids[it.id] == sid && !it.paused) it.copy(paused = true) else it }
            _queue.value.filter { queueSids[it.id] == sid && it.paused }
        }
        paused.forEach { persistQueue(it, sid) }
    }

    /**
     * Maps the approve flag to one of two fixed labels, which becomes both the tool's answer and
     * the message's resolved text.
     */
    fun resolveAuth(msgId: String, approve: Boolean) {
        resolveInteraction(msgId, if (approve) "已允许" else "已拒绝")
    }

    fun resolveAsk(msgId: String, answer: String) {
        resolveInteraction(msgId, answer)
    }

    /**
     * Removing the mapping under the lock makes a second resolve for the same message return
     * early. The answer then goes to UserInteractionTools and is shown as the message's resolved
     * text.
     */
    private fun resolveInteraction(msgId: String, text: String) {
        val interactionId = synchronized(stateLock) { pendingInteractions.remove(msgId) } ?: return
        UserInteractionTools.resolve(interactionId, text)
        updateMessage(msgId) { it.copy(resolved = text) }
    }

    /**
     * The user message and session preview are written first. With MAX_PARALLEL_TURNS at 3, if
     * three other sessions are busy, the text is queued instead of starting a turn; otherwise the
     * session is marked busy and the turn is launched under a SessionKey for this session.
     */
    private fun reallySend(sid: String, text: String, ref: ChatMsg?, fileNames: List<String> = emptyList(), images: List<String> = emptyList()) {
        appendMessage(sid, ChatMsg(uid(), isUser = true, text = text, time = now(), quote = quoteOf(ref), attachments = fileNames))
        touchSession(sid, text)
        synchronized(stateLock) {
            if (_busySids.value.size >= MAX_PARALLEL_TURNS && sid !in _busySids.value) {
                enqueue(sid, text)
                return
            }
            _busySids.value = _busySids.value + sid
        }
        turnJobs[sid] = scope.launch(SessionKey(sid)) { reallySendTurn(sid, text, images) }
    }

    /**
     * Adds an empty streaming assistant message, then runs the turn only when an active client
     * exists; without one, the finally block still runs.
     */
    private suspend fun reallySendTurn(sid: String, text: String, images: List<String> = emptyList()) {
        val aiMsg = ChatMsg(uid(), isUser = false, text = "", time = now(), streaming = true)
        appendMessage(sid, aiMsg)

        try {
            val client = appContext?.let { AgentCoreManager.activeClient(it) }
            if (client != null) {
                reallySendAcp(sid, aiMsg.id, text, client, { ev -> applyEvent(sid, aiMsg.id, ChatStreamEvent.from(ev)) }, images = images)
            }
        } finally {
            synchronized(stateLock) { _busySids.value = _busySids.value - sid }
            turnJobs.remove(sid)
            updateMessage(aiMsg.id) { m ->
                if (m.streaming || m.reasoningStreaming || m.tools.any { it.status == ToolStatus.RUNNING }) {
                    reduce(m, ChatStreamEvent.Done)
                } else m
            }
            touchSession(sid, _messages.value[sid]?.lastOrNull()?.text ?: "")
            drainQueue(sid)
        }
    }

    /**
     * Chooses the remote session for this chat, sends the prompt and turns ACP updates into agent
     * events.
     */
    private suspend fun reallySendAcp(sid: String, msgId: String, text: String, client: AcpClient, onEvent: (AgentEvent) -> Unit, images: List<String> = emptyList()) {
        var acpSessionId = _sessions.value.firstOrNull { it.id == sid }?.acpSessionId ?: ""
        // Try to resume the bound remote session; only cancellation propagates
        val resumed = if (acpSessionId.isBlank() || acpSessionId in client.sessions) {
            false
        } else {
            try {
                client.resume(acpSessionId)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                false
            }
        }
        // This holds only when acpSessionId is absent from client.sessions after the resume
        // attempt. Then a new remote session is created, earlier history is replayed into it, and
        // the new id is bound to the chat and persisted.
        if (!(acpSessionId.isNotBlank() && resumed && acpSessionId in client.sessions) && acpSessionId !in client.sessions) {
            acpSessionId = client.newSession()
            replayHistoryTo(sid, acpSessionId, client)
            _sessions.value = _sessions.value.map {
                if (it.id == sid) it.copy(acpSessionId = acpSessionId) else it
            }
            _sessions.value.firstOrNull { it.id == sid }?.let { persistSession(it) }
        }
        // Remembers tool names by call id, because a tool-call update may arrive without a name.
        val toolName = HashMap<String, String>()
        val supportsImage = client.supportsImage
        // When images are given but the client lacks image support, a note with the image count is
        // added to the text and no images are sent.
        val promptText = if (images.isNotEmpty() && !supportsImage) {
            "$text\n\n[已省略 ${images.size} 张图片：该端点未开启图片输入。]"
        } else text
        try {
            // Answer chunks map to AnswerDelta, both thought kinds to Thinking, tool calls to
            // ToolStart and tool-call updates to ToolEnd. Other kinds are ignored.
            val result = client.promptTurn(acpSessionId, promptText, if (supportsImage) images else emptyList()) { update ->
                val ev: AgentEvent? = when (update.kind) {
                    Acp.UpdateKind.AGENT_MESSAGE_CHUNK -> AgentEvent.AnswerDelta(update.text)
                    Acp.UpdateKind.THOUGHT_CHUNK, Acp.UpdateKind.THOUGHT -> AgentEvent.Thinking(update.text)
                    Acp.UpdateKind.TOOL_CALL -> {
                        if (update.toolCallId.isNotBlank() && update.toolName.isNotBlank()) toolName[update.toolCallId] = update.toolName
                        AgentEvent.ToolStart(update.toolName, update.rawContent)
                    }
                    Acp.UpdateKind.TOOL_CALL_UPDATE -> AgentEvent.ToolEnd(update.toolName.ifBlank { toolName[update.toolCallId].orEmpty() }, update.rawContent)
                    else -> null
                }
                if (ev != null) onEvent(ev)
            }
            applyEvent(sid, msgId, ChatStreamEvent.Done)
            // A reply that finished with no text shows the stop reason in parentheses instead.
            updateMessage(msgId) { m -> if (m.text.isBlank()) m.copy(text = "(${result.stopReason})") else m }
        } catch (e: CancellationException) {
            applyEvent(sid, msgId, ChatStreamEvent.Cancelled)
            throw e
        } catch (e: Exception) {
            applyEvent(sid, msgId, ChatStreamEvent.Error(e.message ?: "ACP 通信失败"))
        }
    }

    /**
     * Sends earlier turns to a fresh remote session as one prompt. Blank and still-streaming
     * messages are left out. A trailing user message is dropped, because the current prompt
     * carries it. At most the last 12 messages are kept, each cut to 600 characters. For example,
     * 20 usable messages ending with a user message give 19, then the last 12.
     */
    private suspend fun replayHistoryTo(sid: String, acpSessionId: String, client: AcpClient) {
        try {
            val history = (_messages.value[sid] ?: emptyList())
                .filter { it.text.isNotBlank() && !it.streaming }
            val lastIsUser = history.lastOrNull()?.isUser == true
            val workingHistory = history.dropLast(if (lastIsUser) 1 else 0).takeLast(12)
            if (workingHistory.isEmpty()) return
            val priorTurns = buildString {
                for (msg in workingHistory) {
                    val who = if (msg.isUser) "User: " else "Assistant: "
                    append(who).append(msg.text.take(600)).append('\n')
                }
            }
            val replay = buildString {
                append("[Context replay] Internal context sync for this session. Rules: do NOT repeat, quote, summarize or greet using any content below; do NOT answer it; just acknowledge internally and wait.\n")
                append(priorTurns)
                append("[End of context] Reply with exactly: ok")
            }
            client.prompt(acpSessionId, replay)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Replaying history is best effort; the turn goes on without it
        }
    }

    /**
     * Returns null when there is no context, the active core is not ACP, no client is available or
     * listing fails. Array items that are not objects are skipped.
     */
    suspend fun listRemoteSessions(): List<RemoteSession>? {
        val ctx = appContext ?: return null
        if (!AgentCoreManager.isActiveAcp()) return null
        val client = AgentCoreManager.activeClient(ctx) ?: return null
        return runCatching {
            val arr = client.listSessions()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { RemoteSession(it.optString("sessionId"), it.optString("cwd")) }
            }
        }.getOrNull()
    }

    private fun configSig(config: AgentConfig) = "${config.model}|${config.baseUrl}|${config.apiKey.take(8)}"

    /**
     * For example, millis 1000 and seq 5 give "m1000_5".
     */
    private fun uid() = "m" + System.currentTimeMillis() + "_${seq++}"
    private fun now() = System.currentTimeMillis()

    /**
     * The whole map is replaced rather than mutated, so StateFlow emits a new value to collectors.
     */
    private fun appendMessage(sid: String, message: ChatMsg) {
        synchronized(stateLock) {
            val msgList = _messages.value[sid] ?: emptyList()
            _messages.value = _messages.value + (sid to msgList + message)
        }
        persistMessage(sid, message)
    }

    /**
     * The entity is built on the calling thread so the IO write uses a snapshot of the message.
     */
    private fun persistMessage(sid: String, message: ChatMsg) {
        val context = appContext ?: return
        val entity = toEntity(message, sid)
        scope.launch(Dispatchers.IO) { persistMessageRow(context, entity) }
    }

    private fun persistSession(session: ChatSession) {
        val context = appContext ?: return
        val entity = ChatSessionEntity(session.id, session.title, session.preview, session.updatedAt, session.updatedAt, session.unread, session.pinned, session.acpSessionId)
        scope.launch(Dispatchers.IO) {
            persistSessionRow(context, entity)
        }
    }

    /**
     * Each write stamps the entry with the current time.
     */
    private fun persistQueue(queue: QueueMsg, sid: String) {
        val context = appContext ?: return
        val entity = ChatQueueEntity(queue.id, sid, queue.text, queue.paused, now())
        scope.launch(Dispatchers.IO) {
            persistQueueRow(context, entity)
        }
    }

    /**
     * Returns null when there is no referenced message; otherwise it pairs a fixed label with the
     * excerpt of the referenced text.
     */
    private fun quoteOf(ref: ChatMsg?): Pair<String, String>? {
        val r = ref ?: return null
        return "助手" to excerpt(r.text)
    }

    private fun ChatSessionEntity.toModel() =
        ChatSession(sessionId, title, updatedAt, preview, unread, pinned, acpSessionId)

    /**
     * Each JSON column is parsed on its own, so one malformed column becomes an empty list without
     * losing the rest. An unknown tool status loads as SUCCESS. An empty or invalid quote column,
     * or one with a blank "from", loads as no quote.
     */
    private fun ChatUiMessageEntity.toModel(): ChatMsg {
        val tools = runCatching {
            val a = JSONArray(toolsJson)
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o ->
                ToolRun(o.optString("id"), o.optString("name"), runCatching { ToolStatus.valueOf(o.optString("status")) }.getOrDefault(ToolStatus.SUCCESS), o.optString("argsJson"), o.optString("result"), o.optLong("durationMs"))
            }}
        }.getOrDefault(emptyList())
        val artifacts = runCatching {
            val a = JSONArray(artifactsJson)
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o ->
                Artifact(o.optString("kind"), o.optString("name"), o.optString("content"))
            }}
        }.getOrDefault(emptyList())
        val askOptions = runCatching {
            val a = JSONArray(askOptionsJson)
            (0 until a.length()).mapNotNull { a.optString(it) }
        }.getOrDefault(emptyList())
        val quote = runCatching { JSONObject(quoteJson).let { o ->
            o.optString("from").takeIf { it.isNotBlank() }?.let { o.optString("from") to o.optString("excerpt") }
        }}.getOrNull()
        return ChatMsg(
            id = msgId, isUser = isUser, text = text, time = time, reasoning = reasoning,
            quote = quote, tools = tools, artifacts = artifacts, askOptions = askOptions,
            needAuth = needAuth, resolved = resolved,
            attachments = runCatching { val a = JSONArray(attachmentsJson); (0 until a.length()).mapNotNull { a.optString(it) } }.getOrDefault(emptyList())
        )
    }

    /**
     * A null quote is stored as an empty string, which toModel reads back as null. Tool status is
     * stored by enum name, matching valueOf on load.
     */
    private fun toEntity(msg: ChatMsg, sid: String): ChatUiMessageEntity = ChatUiMessageEntity(
        msgId = msg.id, sessionId = sid, isUser = msg.isUser, text = msg.text,
        reasoning = msg.reasoning,
        quoteJson = msg.quote?.let { JSONObject().put("from", it.first).put("excerpt", it.second).toString() }.orEmpty(),
        toolsJson = JSONArray().also { arr -> msg.tools.forEach { arr.put(JSONObject().put("id", it.id).put("name", it.name).put("status", it.status.name).put("argsJson", it.argsJson).put("result", it.result).put("durationMs", it.durationMs)) } }.toString(),
        artifactsJson = JSONArray().also { arr -> msg.artifacts.forEach { arr.put(JSONObject().put("kind", it.kind).put("name", it.name).put("content", it.content)) } }.toString(),
        askOptionsJson = JSONArray(msg.askOptions).toString(),
        needAuth = msg.needAuth, resolved = msg.resolved,
        attachmentsJson = JSONArray(msg.attachments).toString(),
        time = msg.time
    )

    /**
     * Builds a pinned sample session whose messages begin one day (86,400,000 ms) before now and
     * are spaced by fixed offsets. It opens the session and persists each message and the session.
     */
    fun seedDemo() {
        val sid = "demo_${now()}"
        val built = ChatSession(sid, "ChatUI 真数据演示", now(), "帮我整理周报并画趋势图", 0, pinned = true)
        val t = now() - 86_400_000L
        val msgs = listOf(
            ChatMsg(uid(), isUser = true, text = "帮我整理周报并画趋势图，用表格总结", time = t, quote = "我" to "上周的迭代记录同步一下"),
            ChatMsg(uid(), isUser = false,
                text = "本周迭代 **24 条记录**，趋势稳中有升：\n\n| 阶段 | 耗时 | 环比 |\n| --- | --- | --- |\n| 调研 | 6h | ↓ 12% |\n| 实现 | 21h | ↑ 8% |\n| 验证 | 9h | ↓ 5% |\n\n总体趋势：实现占比升高，验证效率提升，详见下方产物。",
                time = t + 9_000,
                reasoning = "用户要周报 + 趋势图。我先取本周迭代记录，统计各阶段耗时，再用表格呈现，趋势部分给出环比结论。",
                tools = listOf(ToolRun("tool_0_memo.query", "memo.query", ToolStatus.SUCCESS, "{\"range\": \"last_week\", \"groupBy\": \"phase\"}", "共 24 条记录，4 个阶段", 842)),
                artifacts = listOf(Artifact("code", "weekly-report.md", "# 周报\n- 调研 6h\n- 实现 21h"))),
            ChatMsg(uid(), isUser = true, text = "顺手查一下上周失败的任务并重试", time = t + 3_600_000),
            ChatMsg(uid(), isUser = false,
                text = "重试失败：网络不可达。已定位到 3 条失败任务，恢复网络后我可以继续。",
                time = t + 3_610_000,
                reasoning = "先枚举上周失败任务，再逐个重试。第一步检索就需要网络，如果网络不可用就直接报错。",
                tools = listOf(
                    ToolRun("tool_0_tasks.failed", "tasks.failed", ToolStatus.SUCCESS, "{\"range\": \"last_week\"}", "共 3 条失败任务", 611),
                    ToolRun("tool_1_tasks.retry", "tasks.retry", ToolStatus.ERROR, "{\"ids\": [41, 42, 43]}", "error: 网络不可达（EHOSTUNREACH），重试已终止", 2044)
                )),
            ChatMsg(uid(), isUser = true, text = "把删除旧草稿这个操作执行一下", time = t + 7_200_000),
            ChatMsg(uid(), isUser = false,
                text = "该操作不可逆，需要你确认。", time = t + 7_208_000,
                needAuth = "执行 `memo.delete(3 条旧草稿)` — 会永久删除 3 条笔记",
                resolved = "已拒绝"),
            ChatMsg(uid(), isUser = true, text = "小步快跑和一步到位你更推荐哪种？", time = t + 10_800_000),
            ChatMsg(uid(), isUser = false,
                text = "两种都可行，取决于发布节奏与风险偏好。你更倾向哪种？",
                time = t + 10_806_000,
                askOptions = listOf("方案 A：小步快跑", "方案 B：一步到位"),
                resolved = "方案 A：小步快跑")
        )
        synchronized(stateLock) {
            _sessions.value = listOf(built) + _sessions.value
            _messages.value = _messages.value + (sid to msgs)
            _currentId.value = sid
        }
        msgs.forEach { persistMessage(sid, it) }
        persistSession(built)
    }
}
