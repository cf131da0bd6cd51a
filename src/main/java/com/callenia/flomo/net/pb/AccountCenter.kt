/*
 * Tracks which server the app talks to and who is signed in, and publishes that as a StateFlow
 * snapshot built from SyncConfig and the PbSdk instance. signIn, signOut, verify and the
 * sync-credential methods change the SDK's user and admin stores and SyncConfig, then publish or
 * set the state so observers see the result. Every path that changes the server or the sync
 * identity clears cachedSuperuser, so superuserToken, which posts directly over the shared OkHttp
 * client, never reuses a token for a different endpoint or login. Failures are captured by attempt
 * and turned into Fail values whose text comes from describe.
 */
package com.callenia.flomo.net.pb

import android.content.Context
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.util.AvatarStore
import java.net.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The single owner of "who is signed in to the server".
 *
 * Holds the server address and the published sign-in `State`. Sign-in is
 * two-step: an ordinary user account plus a separate PocketBase superuser
 * used for sync.
 */
object AccountCenter {

    /**
     * Immutable snapshot of the published sign-in state; offline is only set by verify, and
     * snapshot carries the previous value forward.
     */
    data class State(
        val serverUrl: String = "",
        val email: String = "",
        val displayName: String = "",
        val userId: String = "",
        val signedIn: Boolean = false,
        val canSync: Boolean = false,
        val offline: Boolean = false,
    ) {
        val identity: String get() = displayName.ifBlank { email }.ifBlank { "未登录" }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Volatile so the unlocked first check in ensureInit sees a write made by another thread.
     */
    @Volatile private var initialized = false
    private val lock = Any()

    /**
     * Built on first use and shared with superuserToken; NO_PROXY sends requests directly,
     * ignoring any system proxy, with 10s connect and 30s read timeouts.
     */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .build()
    }

    /** Read existing tokens (which the SDK restored in its own init) and publish. */
    fun ensureInit(context: Context) {
        if (initialized) return
        synchronized(lock) {
            // Second check under the lock stops two threads that both passed the first check from
            // publishing twice.
            if (initialized) return
            initialized = true
            publish(context)
        }
    }

    fun publish(context: Context) {
        _state.value = snapshot(context)
    }

    /**
     * Builds state from the SDK: a failing getAccount counts as no user, and the email falls back
     * to the stored sync email only while the admin session is live. Example: no user plus a
     * logged-in admin gives signedIn true and email from SyncConfig. canSync is true with stored
     * credentials even when no admin session is active.
     */
    fun snapshot(context: Context): State {
        val app = context.applicationContext
        // SyncConfig is attached before any of its fields are read below.
        SyncConfig.attach(app)
        val pb = PbSdk.get(app)
        val user = runCatching { pb.users.getAccount() }.getOrNull()
        val admin = pb.admin.loggedIn
        return State(
            serverUrl = SyncConfig.serverUrl,
            email = user?.email?.takeIf { it.isNotBlank() } ?: if (admin) SyncConfig.email else "",
            displayName = user?.name.orEmpty(),
            userId = user?.id.orEmpty(),
            signedIn = user != null || admin,
            canSync = admin || SyncConfig.hasCredentials,
            offline = _state.value.offline,
        )
    }

    /**
     * Sign in: point the SDK at `server`, log the ordinary user account in
     * (registering it first when `register=true`), then the superuser for
     * sync. The superuser identity defaults to the account identity when
     * left blank.
     */
    suspend fun signIn(
        context: Context,
        server: String,
        email: String,
        password: String,
        adminMail: String,
        adminPassword: String,
        register: Boolean,
    ): Result<Unit> {
        val app = context.applicationContext
        val serverUrl = server.trim().trimEnd('/')
        val account = email.trim()
        // Captured before setServer overwrites the stored address, so it can be restored on
        // failure.
        val previousServer = SyncConfig.storedUrl

        // An address that doesn't answer is rolled back to the previous server.
        val reachable = setServer(app, serverUrl)
        if (!reachable) {
            // Restores the earlier address; the health result of that rollback is ignored.
            setServer(app, previousServer)
            return Result.failure(Fail.Unreachable("连不上服务器，检查地址或网络"))
        }

        val pb = PbSdk.get(app)

        // A registration failure returns at once, before any login is tried.
        if (register) {
            attempt { pb.user.register(account, password, "") }
                ?.let { return Result.failure(invalid(it)) }
        }
        // The user failure is kept rather than returned so the superuser login is still attempted.
        val userFailure = attempt { pb.user.password(account, password) }

        val resolvedAdminMail = adminMail.trim().ifBlank { account }
        val resolvedAdminPassword = adminPassword.ifBlank { password }
        val adminFailure = attempt { pb.admin.password(resolvedAdminMail, resolvedAdminPassword) }

        // A connectivity failure must not masquerade as a credentials error, and must
        // not leave the app pointed at a server that never answered.
        if (listOfNotNull(userFailure, adminFailure).any { it is PbError.Network }) {
            setServer(app, previousServer)
            return Result.failure(Fail.Unreachable("连不上服务器，检查地址或网络"))
        }

        // Only when both logins fail is everything cleared; the message comes from the user
        // failure.
        if (userFailure != null && adminFailure != null) {
            // Nothing valid: leave the stores clean rather than half-signed-in.
            pb.user.clear()
            pb.admin.clear()
            SyncConfig.clearCredentials(app)
            PbSession.clear()
            publish(app)
            return Result.failure(invalid(userFailure))
        }

        // Success needs just one identity: if only the user login failed, admin credentials are
        // saved; if only admin failed, stored sync credentials are dropped.
        if (adminFailure == null) SyncConfig.saveCredentials(app, resolvedAdminMail, resolvedAdminPassword)
        else SyncConfig.clearCredentials(app)

        synchronized(lock) { cachedSuperuser = null }
        pb.onAuthChanged()

        // PbSession is refreshed before the state is published.
        PbSession.publishFrom(pb)
        publish(app)
        return Result.success(Unit)
    }

    /** Drop both identities and everything cached locally. */
    fun signOut(context: Context) {
        val app = context.applicationContext
        val pb = PbSdk.get(app)
        // Stopping realtime may fail without preventing the stores from being cleared.
        runCatching { pb.realtime.stop() }
        pb.user.clear()
        pb.admin.clear()
        SyncConfig.clearCredentials(app)
        AvatarStore.clear(app)
        cachedSuperuser = null
        pb.onAuthChanged()
        PbSession.clear()
        // Sets state directly instead of taking a snapshot, keeping only the server address and
        // resetting offline to false.
        _state.value = State(serverUrl = SyncConfig.serverUrl)
    }

    /**
     * Re-verify the tokens against the server. An unreachable server leaves the
     * tokens in place and marks the published state offline.
     */
    suspend fun verify(context: Context) {
        val app = context.applicationContext
        val pb = PbSdk.get(app)
        // Once the user check finds the server unreachable, the admin check is skipped.
        var offline = false
        if (pb.user.loggedIn) {
            if (pb.user.verify() == PbAuth.Verification.Unreachable) offline = true
        }
        if (!offline && pb.admin.loggedIn) {
            if (pb.admin.verify() == PbAuth.Verification.Unreachable) offline = true
        }
        // Checked after the verifications, so the session reflects whatever they left logged in.
        if (!pb.user.loggedIn && !pb.admin.loggedIn) {
            PbSession.clear()
        } else {
            PbSession.publishFrom(pb)
        }
        // The copy replaces the offline flag that snapshot carried over with this run's result.
        _state.value = snapshot(app).copy(offline = offline)
    }

    // ---- sync identity ----------------------------------------------------

    /**
     * Guarantee `pb.admin` is logged in before a sync: reuse the live session,
     * otherwise re-auth from the stored credentials, else false. Only a
     * real rejection forgets the credentials — a connectivity failure keeps them.
     */
    suspend fun ensureSyncAuth(context: Context): Boolean {
        val app = context.applicationContext
        val pb = PbSdk.get(app)
        // A live admin session is reused without contacting the server.
        if (pb.admin.loggedIn) return true
        val adminMail = SyncConfig.email
        val adminPassword = SyncConfig.password
        if (adminMail.isBlank() || adminPassword.isBlank()) return false
        val failure = attempt { pb.admin.password(adminMail, adminPassword) }
        if (failure == null) {
            pb.onAuthChanged()
            publish(app)
            return true
        }
        // Keeping credentials after a network error lets a later sync retry the same login.
        if (failure !is PbError.Network) SyncConfig.clearCredentials(app)
        return false
    }

    /** Store sync credentials, validating them against the server immediately. */
    suspend fun setSyncCredentials(context: Context, adminMail: String, adminPassword: String): Result<Unit> {
        val app = context.applicationContext
        val pb = PbSdk.get(app)
        val failure = attempt { pb.admin.password(adminMail.trim(), adminPassword) }
        if (failure == null) {
            SyncConfig.saveCredentials(app, adminMail.trim(), adminPassword)
            cachedSuperuser = null
            pb.onAuthChanged()
            PbSession.publishFrom(pb)
            publish(app)
            return Result.success(Unit)
        }
        // Credentials the server rejected are not kept; a network failure keeps them.
        if (failure !is PbError.Network) {
            SyncConfig.clearCredentials(app)
            synchronized(lock) { cachedSuperuser = null }
        }
        // Any failure clears the admin session, so an earlier session does not survive a bad
        // change.
        pb.admin.clear()
        publish(app)
        return Result.failure(Fail.Invalid(describe(failure)))
    }

    /**
     * Re-authenticate the sync identity from the stored credentials by forcing
     * a fresh login. False if no stored credentials or the login was rejected.
     */
    suspend fun reloginSyncIdentity(context: Context): Boolean {
        val pb = PbSdk.get(context)
        pb.admin.clear()          // force a fresh login, not a stale-token short-circuit
        return ensureSyncAuth(context)
    }

    // ---- superuser token (cached) -----------------------------------------

    private var cachedSuperuser: Triple<String, String, Long>? = null

    /**
     * Returns a superuser token for base, or null without stored credentials or when the login
     * fails. Example: a token fetched at time 0 for base A is returned again at 200s for A, but
     * refetched at 300s or for a different base.
     */
    fun superuserToken(base: String): String? {
        // Shares the lock with ensureInit, so concurrent callers fetch one at a time and later
        // ones can hit the cache.
        synchronized(lock) {
            val hit = cachedSuperuser
            val now = System.currentTimeMillis()
            // A cached token is reused for the same server for up to five minutes.
            if (hit != null && hit.first == base && now - hit.third < 300_000L) {
                return hit.second
            }

            val mail = SyncConfig.email
            val password = SyncConfig.password
            if (mail.isBlank() || password.isBlank()) return null

            // Yields an empty string on a non-success status, a missing token field or any
            // exception, all of which end in null below.
            fun fetch(): String {
                val body = JSONObject().put("identity", mail).put("password", password)
                val request = Request.Builder()
                    .url("$base/api/collections/_superusers/auth-with-password")
                    .header("content-type", "application/json")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                return runCatching {
                    http.newCall(request).execute().use { resp ->
                        if (!resp.isSuccessful) return ""
                        val text = resp.body?.string() ?: "{}"
                        JSONObject(text).optString("token")
                    }
                }.getOrDefault("")
            }

            // Blocks the calling thread while the POST runs on the IO dispatcher.
            val token = runBlocking {
                withContext(Dispatchers.IO) { fetch() }
            }.ifBlank { return null }
            // The entry is stamped with the time the call started, not when the response arrived.
            cachedSuperuser = Triple(base, token, now)
            return token
        }
    }

    // ---- address ----------------------------------------------------------

    /** Point the app at a server (empty = clear) and rebuild the SDK around it. */
    suspend fun setServer(context: Context, server: String): Boolean {
        SyncConfig.overrideForSession(null)
        SyncConfig.saveServerUrl(context, server)
        // Resetting makes the next PbSdk.get build an SDK around the newly saved address.
        PbSdk.reset()
        // Old endpoint's superuser token must never authenticate against the new one.
        synchronized(lock) { cachedSuperuser = null }
        // A blank address returns false without a request, so signIn with an empty server reports
        // it unreachable.
        return if (server.isNotBlank()) PbSdk.get(context).pb.health() else false
    }

    // ---- error presentation -----------------------------------------------

    /** Run [block], returning the exception instead of throwing — cancellation still rethrows. */
    suspend fun attempt(block: suspend () -> Unit): Throwable? = try {
        block()
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        e
    }

    /**
     * Lets callers tell rejected input apart from an unreachable server.
     */
    sealed class Fail(message: String) : Exception(message) {
        class Invalid(message: String) : Fail(message)
        class Unreachable(message: String) : Fail(message)
    }

    fun invalid(e: Throwable): Fail.Invalid = Fail.Invalid(describe(e))

    /**
     * Maps errors to user-facing text; Fail is matched first so messages already formed pass
     * through unchanged.
     */
    fun describe(e: Throwable): String = when (e) {
        is Fail -> e.message ?: "登录失败"
        is PbError.Network -> "连不上服务器，检查地址或网络"
        is PbError.Rejected -> e.message ?: "请求被拒绝"
        is PbError.Http -> when (e.code) {
            // A 400 from a login is shown as a wrong account or password.
            400 -> "账号或密码不对"
            401, 403 ->
                // 401/403 here are the server *rejecting* the request, not the server
                // being unreachable — say so, so a wrong path isn't misread as a bad password.
                "服务器拒绝了这次请求（HTTP ${e.code}）：没有权限，或凭据已失效"
            404 ->
                // A 404 means this URL is wrong, not that the credentials were bad.
                "服务器上没有这个接口（HTTP 404）：检查地址是不是 PocketBase 的根地址"
            else ->
                // Show the real code plus the start of the server's message.
                "服务器返回 HTTP ${e.code}${e.message?.let { "：${it.take(80)}" }.orEmpty()}"
        }
        is PbError.Field -> {
            // Combine the top-level message with the first per-field error.
            val detail = listOfNotNull(
                e.message?.takeIf { it.isNotBlank() },
                e.fieldErrors.values.firstOrNull(),
            ).joinToString("：").take(160)
            // With neither a top-level message nor a field error, a generic rejection text is
            // shown.
            detail.ifBlank { "请求被拒绝" }
        }
        is IllegalArgumentException ->
            // e.g. a server URL without a valid scheme/host — show the parse reason.
            "地址格式不对：${e.message?.take(80)}"
        else -> e.message?.take(160) ?: "操作失败"
    }
}
