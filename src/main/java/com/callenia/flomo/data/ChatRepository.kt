/*
 * Keeps the app's chat state in memory as StateFlows (sessions, per-session message lists, the
 * send queue, busy sessions and the open session) and mirrors every change to storage through row
 * helpers launched on the IO dispatcher. A send goes through send, which either answers a pending
 * ask, queues the text while the session is busy, or starts a turn in reallySend. The turn
 * (reallySendBlock) streams updates from the active ACP client, or from the local loop when the
 * active core is LOCAL, into applyEvent, which reduces each event into the assistant message. When a turn ends, its finally block clears busy state and drains the next queued
 * message for that session. Compound updates of the flows and plain maps happen under stateLock,
 * and init must run first because persistence needs appContext.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.agent.acp.Acp
import com.callenia.flomo.agent.acp.AcpClient
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.bridge.ChatStreamEvent
import com.callenia.flomo.agent.bridge.toChatStreamEvent
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.agent.contacts.AgentRouter
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.core.AgentCoreType
import com.callenia.flomo.agent.core.MediaProjection
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.agent.loop.AgentLoop
import com.callenia.flomo.agent.loop.SessionKey
import com.callenia.flomo.agent.loop.ToolEventBridge
import com.callenia.flomo.agent.tools.UserInteractionTools
import com.callenia.flomo.ui.chat.Artifact
import com.callenia.flomo.ui.chat.ChatMsg
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.chat.QueueMsg
import com.callenia.flomo.ui.chat.ToolRun
import com.callenia.flomo.ui.chat.ToolStatus
import com.callenia.flomo.ui.chat.excerpt
import com.callenia.flomo.ui.wechat.GroupChatPrefs
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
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
    private val loops = mutableMapOf<String, Pair<AgentLoop, Any?>>()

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
     * Copies the source's message list under a new id, so the fork starts with the same messages,
     * each under the prefixed id its stored row gets, and opens it.
     */
    fun forkSession(id: String) {
        val src = _sessions.value.find { it.id == id } ?: return
        val newId = "s" + System.currentTimeMillis()
        val session = ChatSession(newId, src.title + " · fork", now(), src.preview, 0)
        synchronized(stateLock) {
            _sessions.value = listOf(session) + _sessions.value
            _messages.value = _messages.value + (newId to (_messages.value[id] ?: emptyList()).map { it.copy(id = newId + "_" + it.id) })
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
            pendingInteractions.entries.firstOrNull { e -> e.value.startsWith("ask_") && _messages.value[sid]?.any { it.id == e.key } == true }?.key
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

    /** A blank title or the default one that new sessions get still awaits automatic naming. */
    private fun untitled(title: String) = title.isBlank() || title == "新对话"

    /**
     * Drains one idle session whose unpaused queued text is waiting for a free turn slot.
     */
    private fun drainWaiting() {
        val waiting = synchronized(stateLock) {
            _queue.value.firstNotNullOfOrNull { q -> queueSids[q.id]?.takeIf { !q.paused && it !in _busySids.value } }
        } ?: return
        drainQueue(waiting)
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
            val updated = list[idx].reduce(event)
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
     * With MAX_PARALLEL_TURNS at 3, if three other sessions are busy, the text is queued instead
     * of starting a turn; otherwise the session is marked busy, the user message and session
     * preview are written, and the turn is launched under a SessionKey for this session.
     */
    private fun reallySend(sid: String, text: String, ref: ChatMsg?, fileNames: List<String> = emptyList(), images: List<String> = emptyList()) {
        synchronized(stateLock) {
            if (_busySids.value.size >= MAX_PARALLEL_TURNS && sid !in _busySids.value) {
                enqueue(sid, text)
                return
            }
            _busySids.value = _busySids.value + sid
        }
        appendMessage(sid, ChatMsg(uid(), isUser = true, text = text, time = now(), quote = quoteOf(ref), attachments = fileNames))
        touchSession(sid, text)
        turnJobs[sid] = scope.launch(SessionKey(sid)) { reallySendBlock(sid, text, images) }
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
                reallySendAcp(sid, aiMsg.id, text, client, { ev -> ev.toChatStreamEvent()?.let { applyEvent(sid, aiMsg.id, it) } }, images = images)
            }
        } finally {
            synchronized(stateLock) { _busySids.value = _busySids.value - sid }
            turnJobs.remove(sid)
            updateMessage(aiMsg.id) { m ->
                if (m.streaming || m.reasoningStreaming || m.tools.any { it.status == ToolStatus.RUNNING }) {
                    m.reduce(ChatStreamEvent.Done)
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
     * Restores chat state from the database on startup. Sessions, their messages and the queue are all
     * read first, then published into ChatRepository's state in one locked step. With no stored
     * sessions it creates a single default session and saves it. Messages are grouped per session and
     * sorted, and any left mid-stream are closed off.
     */
    private suspend fun loadState(context: Context) {
        val db = FlomoDatabase.get(context)
        val sessionEntities = db.chatSessionDao().all()
        // Runs one message query per session, and skips the queries when no sessions exist.
        val messageEntities = if (sessionEntities.isEmpty()) emptyList() else sessionEntities.flatMap { db.chatUiMessageDao().bySession(it.sessionId) }
        val queueEntities = db.chatQueueDao().all()
        // All state is written while holding stateLock, so readers never see sessions without their
        // messages or queue.
        synchronized(stateLock) {
            run {
                if (sessionEntities.isEmpty()) {
                    val s = ChatSession("main", "新对话", now(), "", 0)
                    _sessions.value = listOf(s)
                    _currentId.value = "main"
                    // Runs on IO as a separate coroutine, so the save happens after the lock is
                    // released and this function returns.
                    scope.launch(Dispatchers.IO) { persistSession(s) }
                } else {
                    _sessions.value = sessionEntities.map { it.toModel() }
                    // The current session is whichever comes first in the order the session DAO
                    // returns.
                    _currentId.value = _sessions.value.first().id
                }
                // Messages still streaming or with running tools are left over from an earlier run: stop them and mark the tools as interrupted.
                _messages.value = messageEntities.groupBy { it.sessionId }
                    .mapValues { (_, rows) -> rows.sortedWith(chatMessageComparator()).map { it.toModel() } }
                    .mapValues { (_, msgs) ->
                        msgs.map { msg ->
                            if (!msg.streaming && !msg.reasoningStreaming && msg.tools.none { it.status == ToolStatus.RUNNING }) return@map msg
                            // Only RUNNING tools become ERROR, and any result text they already have
                            // is kept.
                            msg.copy(streaming = false, reasoningStreaming = false, tools = msg.tools.map { if (it.status == ToolStatus.RUNNING) it.copy(status = ToolStatus.ERROR, result = it.result.ifBlank{"已中断"}) else it })
                        }
                    }
                _queue.value = queueEntities.map { QueueMsg(it.id, it.text, it.paused) }
                // putAll adds to the existing queue-id-to-session-id map rather than replacing it.
                queueSids.putAll(queueEntities.associate { it.id to it.sessionId })
            }
        }
    }

    // 按时间、再按 id 排序消息行
    private fun chatMessageComparator(): Comparator<ChatUiMessageEntity> = compareBy({ it.time }, { it.msgId })

    private fun db(context: Context) = FlomoDatabase.get(context)

    /**
     * Clears the stored unread state of the session with this id, then loads its messages when
     * memory holds none for it.
     */
    private suspend fun loadSessionMessages(context: Context, id: String) {
        db(context).chatSessionDao().clearUnread(id)
        val rows = db(context).chatUiMessageDao().bySession(id)
        if (rows.isEmpty()) return
        synchronized(stateLock) {
            if (_messages.value[id].isNullOrEmpty()) {
                _messages.value = _messages.value + (id to rows.sortedWith(chatMessageComparator()).map { it.toModel() })
            }
        }
    }

    /** Saves a newly created chat session through persistSession. */
    private fun persistNewChat(s: ChatSession) { persistSession(s) }

    private suspend fun removeSessionRows(context: Context, id: String) {
        db(context).chatSessionDao().delete(id)
        db(context).chatUiMessageDao().clearSession(id)
        db(context).chatQueueDao().clearSession(id)
        runCatching { ChatStore.clear(context, LLM_PREFIX + id) }
    }

    private suspend fun renameSessionRow(context: Context, id: String, title: String) =
        db(context).chatSessionDao().rename(id, title)

    /**
     * Stores the fork and copies the source's rows under it. Message ids are the table's key, so
     * the copies get ids prefixed with the new session id; the agent transcript is forked too.
     */
    private suspend fun forkSessionRows(context: Context, session: ChatSession, fromId: String, newId: String) {
        db(context).chatSessionDao().upsert(ChatSessionEntity(session.id, session.title, session.preview, session.updatedAt, session.updatedAt, session.unread, session.pinned, session.acpSessionId))
        db(context).chatUiMessageDao().bySession(fromId).forEach {
            db(context).chatUiMessageDao().upsert(it.copy(msgId = newId + "_" + it.msgId, sessionId = newId))
        }
        runCatching { ChatStore.fork(context, LLM_PREFIX + fromId, LLM_PREFIX + newId) }
    }

    private suspend fun togglePinRow(context: Context, id: String, pinned: Boolean) =
        db(context).chatSessionDao().setPinned(id, pinned)

    private suspend fun bumpUnreadRow(context: Context, sid: String) = db(context).chatSessionDao().bumpUnread(sid)

    private suspend fun touchSessionRow(context: Context, sid: String, preview: String) =
        db(context).chatSessionDao().touch(sid, preview, now())

    private suspend fun drainQueueRow(context: Context, q: QueueMsg) = db(context).chatQueueDao().delete(q.id)

    private suspend fun deleteMsgRows(context: Context, msgId: String) = db(context).chatUiMessageDao().delete(msgId)

    private suspend fun cancelQueueRow(context: Context, id: String) = db(context).chatQueueDao().delete(id)

    /**
     * Runs the tool again through the registry with its stored arguments and writes the outcome
     * into the run; a result starting with "error" counts as failed.
     */
    private suspend fun retryToolRun(run: ToolRun, msgId: String, toolId: String) {
        val t0 = now()
        val out = try {
            ToolRegistry.dispatch(run.name, run.argsJson)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "error: ${e.message}"
        }
        val status = if (out.startsWith("error")) ToolStatus.ERROR else ToolStatus.SUCCESS
        updateMessage(msgId) { m ->
            m.copy(tools = m.tools.map { if (it.id == toolId) it.copy(status = status, result = out, durationMs = now() - t0) else it })
        }
    }

    /** Inserts or updates one chat message row and silently ignores any database failure. */
    private suspend fun persistMessageRow(context: Context, entity: ChatUiMessageEntity) { runCatching { db(context).chatUiMessageDao().upsert(entity) } }

    private suspend fun persistSessionRow(context: Context, entity: ChatSessionEntity) { runCatching { db(context).chatSessionDao().upsert(entity) } }

    /** Inserts or updates one queued message row, and runCatching swallows database errors. */
    private suspend fun persistQueueRow(context: Context, entity: ChatQueueEntity) { runCatching { db(context).chatQueueDao().upsert(entity) } }

    /**
     * Runs one chat turn for a session. It posts a streaming placeholder bubble, then sends the turn
     * either to a remote ACP endpoint or to a local AgentLoop, and every progress event is written
     * into that bubble through applyEvent. Loops are cached per session in loops, paired with a key
     * made from the config signature and the routed contact id. After the run it fills in the final
     * answer, names the session and saves the history. The finally block always detaches the event
     * bridge, clears the busy flag and turn job, then calls drainQueue.
     */
    /**
     * 真正发送的实现主体：活动内核为 ACP 时走远程端点→否则路由本轮@成员→解析该成员自己的模型→
     * 按配置/身份取或缓存 loop→喂历史→流式推进→收尾（标题/持久化/清忙碌）。
     */
    private suspend fun reallySendBlock(
        sid: String,
        text: String,                 // 原文（标题用；路由与发送用其媒体投影后的文本）
        images: List<String>,
    ) {
            // s is the one id shared by the placeholder, applyEvent and updateMessage, so all output
            // of this turn goes into a single bubble.
            val s = uid(); val now = now()
            // 先放一条流式占位的助手气泡。
            appendMessage(sid, ChatMsg(s, false, time = now, streaming = true, thinking = true))

            // 进度订阅：循环事件转成流事件写入本轮气泡。
            val onEvent: (AgentEvent) -> Unit = {
                it.toChatStreamEvent()?.let { ev -> applyEvent(sid, s, ev) }
            }
            // This is attached before any step that can emit events. The finally block detaches it
            // with null, so later events for sid no longer touch this bubble.
            ToolEventBridge.attach(sid, onEvent)

            try {
                // If appContext is null, the NullPointerException is caught by the generic Exception
                // handler and shown as an error in the bubble.
                val context = appContext!!
                val profile = ProviderConfig.activeProfile(context)
                val model = ProviderConfig.effectiveModel(context, profile)
                // 按活动模型的视觉能力投影媒体，远程与本地路径共用。
                val proj = MediaProjection.project(text, images, model?.vision)

                // 远程 Agent 内核：当前活动内核为 ACP 时，本轮改走远程端点；
                // 端点不可达→标「远程不可达」并回退到本地模型继续。
                if (AgentCoreManager.isActiveAcp()) {
                    val ep = AgentCoreManager.activeClient(context)
                    if (ep != null) {
                        // The early return still passes through finally, so remote turns get the same
                        // cleanup and queue draining.
                        reallySendAcp(sid, s, proj.text, ep, onEvent, proj.images)
                        return
                    }
                    // The error event only marks the bubble; execution continues into local routing.
                    applyEvent(sid, s, ChatStreamEvent.Error("远程 Agent 不可达，已回退本地"))
                }

                // 路由：解析本轮目标成员，失败按未路由处理。
                var decision = runCatching { AgentRouter.resolveForTurn(sid, proj.text) }.getOrNull()

                // @到的成员是 ACP 内核但不在当前活动端点上 → 提示后本条走默认链路。
                if (decision != null && decision.contact.coreType == "ACP") {
                    val act = AgentCoreManager.active.value
                    // Both the core type and the endpoint must match. Example: a member on endpoint B
                    // while endpoint A is active gets the notice, and decision becomes null.
                    if (act.type != AgentCoreType.ACP || act.endpointId != decision.contact.endpointId) {
                        applyEvent(
                            sid, s,
                            ChatStreamEvent.Error("成员 " + decision.contact.name + " 是 ACP 远程内核（未在其端点上执行），本条走默认链路。可在 Agent 引擎切换到该端点后再 @ 它。"),
                        )
                        decision = null
                    }
                }

                val baseConfig = AgentConfig.envOverride(context, AgentConfig.attach(context))
                // 成员走自己模型；成员未配密钥时沿用默认的服务商/地址/密钥。
                val cfgOverride = if (decision != null) {
                    var c = AgentContactStore.resolveConfig(decision.contact, context, baseConfig)
                    if (c.apiKey.isBlank()) {
                        // Only provider, baseUrl and apiKey come from the base config; the member's
                        // own model and other resolved fields are kept.
                        c = c.copy(provider = baseConfig.provider, baseUrl = baseConfig.baseUrl, apiKey = baseConfig.apiKey)
                    }
                    c
                } else {
                    baseConfig
                }

                // A blank key here means neither the member nor the default has one. The placeholder
                // becomes the hint, and no loop is built or cached.
                if (cfgOverride.apiKey.isBlank()) {
                    updateMessage(s) {
                        it.copy(
                            text = "还没有可用的模型：请到「设置 → 模型与服务」添加一个并设为当前。",
                            streaming = false, thinking = false,
                        )
                    }
                    return
                }

                val contact = decision?.contact
                // Example: an unrouted turn gives "sig|-" and a member gives "sig|<id>", so switching
                // members in one session forces a new loop.
                val key = "${configSig(cfgOverride)}|${contact?.id ?: "-"}"

                // 取或建循环：配置签名或路由成员变了就重建。
                val old = loops[sid]
                val loop: AgentLoop = if (old != null && old.second == key) {
                    old.first
                } else {
                    // The replaced loop is reset before its entry in loops is overwritten.
                    old?.first?.reset()
                    val prelude = contact?.let { AgentRouter.identityPrelude(it) } ?: ""
                    val af = contact?.let { AgentRouter.toolFilter(it) }
                    AgentRuntime.loop(
                        cfgOverride,
                        systemPrelude = prelude, toolFilter = af,
                    ).also { loops[sid] = it to key }
                }
                // 群里切了人 → 打上"当前发言人"。
                contact?.let { GroupChatPrefs.setActiveMember(sid, it.name) }
                // 内存循环丢了 → 从该会话持久转录恢复过往上文。
                if (loop.historySize() == 0) {
                    // A failed load is swallowed, and the loop starts with empty history.
                    runCatching { loop.restoreHistory(ChatStore.load(context, "chat:$sid")) }
                }

                val reply = loop.run(proj.text, proj.images, onEvent)
                // 工具调用过程已由事件逐条入账，这里只补最终答案。
                applyEvent(sid, s, ChatStreamEvent.Done)
                // Text is filled only if events left it blank; a blank reply shows "(完成)".
                updateMessage(s) { m ->
                    if (m.text.isBlank()) m.copy(text = reply.ifBlank { "(完成)" }) else m
                }
                // 首条自动命名（同步兜底，即时生效）。
                runCatching {
                    // Example: a 50-character reply yields its first 20 characters. A blank reply
                    // falls back to the first 20 characters of the raw text, not the projected one.
                    val title = reply.trim().take(20).ifBlank { text.take(20) }
                    if (title.isNotBlank()) {
                        _sessions.value = _sessions.value.map {
                            if (it.id == sid && untitled(it.title)) it.copy(title = title) else it
                        }
                    }
                }
                // 仍无标题则异步生成 LLM 标题。
                val current = _sessions.value.firstOrNull { it.id == sid }
                if (current == null || untitled(current.title)) {
                    // The callback checks the title again, so a title set in the meantime is not
                    // overwritten; only then is the session persisted.
                    TitleGenerator.generateAsync(scope, cfgOverride, text.take(300)) { newTitle ->
                        _sessions.value = _sessions.value.map {
                            if (it.id == sid && untitled(it.title)) it.copy(title = newTitle) else it
                        }
                        _sessions.value.find { it.id == sid }?.let { persistSession(it) }
                    }
                }

                // 写回转录，用于下轮/重启续上上下文。
                runCatching { ChatStore.sync(context, "chat:$sid", loop.historyForPersist()) }
            } catch (e: CancellationException) {
                applyEvent(sid, s, ChatStreamEvent.Cancelled)
                // Rethrowing keeps coroutine cancellation propagating after the bubble is marked
                // cancelled.
                throw e
            } catch (e: Exception) {
                // Other failures end the turn as an error event and are not rethrown.
                applyEvent(sid, s, ChatStreamEvent.Error(e.message ?: "未知错误"))
            } finally {
                ToolEventBridge.attach(sid, null)
                // Removing sid is a read-modify-write on the busy set, so it runs under stateLock.
                synchronized(stateLock) { _busySids.value = _busySids.value - sid }
                turnJobs.remove(sid)
                // drainQueue runs after sid is no longer busy or tracked in turnJobs; then one idle
                // session waiting on the turn limit is drained.
                drainQueue(sid)
                drainWaiting()
            }
    }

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
