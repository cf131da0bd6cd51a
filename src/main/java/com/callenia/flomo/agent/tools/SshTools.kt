/*
 * Exposes two agent tools: one runs a shell command on a remote host over SSH, and one fetches the
 * SSH profile that supplies its credentials. The profile JSON is pulled from the mesh artifact
 * store, validated, and cached in SharedPreferences. ssh.run reads that cache and pulls a fresh
 * copy when it has neither a key nor a password. It then lets call arguments override the profile
 * defaults. Each run opens a JSch session and executes one exec channel. It polls stdout and
 * stderr until the channel closes or the timeout passes, then returns a text report.
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import android.content.SharedPreferences
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.data.MeshArtifactStore
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * SSH 工具集：让 AI 在 App 内能 SSH 到组网内主机执行命令。
 * 凭据来自组网云盘 agentconfig/ssh_profile.json（由管理机上传），
 * 运行时由工具自动从云盘拉取，profile 缓存在 SharedPreferences。
 */
object SshTools {

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("ssh_config", Context.MODE_PRIVATE)
    /**
     * An absent or blank stored profile yields an empty JSONObject rather than null, so callers
     * can read every field through opt* defaults.
     */
    fun loadProfile(ctx: Context): JSONObject =
        JSONObject(prefs(ctx).getString("profile", null)?.takeIf { it.isNotBlank() } ?: "{}")

    fun saveProfile(ctx: Context, p: JSONObject) {
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediately following loadProfile already sees the new profile.
        prefs(ctx).edit().putString("profile", p.toString()).apply()
    }

    /**
     * Created empty on first use so JSch always gets an existing file path from which to load host
     * keys.
     */
    fun knownHostsFile(ctx: Context) = File(ctx.filesDir, "ssh_known_hosts").apply { if (!exists()) createNewFile() }

    /** 从组网云盘拉 ssh_profile.json（最新一条）并缓存本地。需在组网内（VPN 通）。 */
    suspend fun pullProfile(ctx: Context): JSONObject {
        // When several uploads share this key, the one with the largest created value is used.
        val art = MeshArtifactStore.list("agentconfig")
            .filter { it.key == "ssh_profile.json" }.sortedByDescending { it.created }.firstOrNull()
            ?: error("组网云盘 agentconfig/ssh_profile.json 不存在：请先由管理机上传 ssh_profile.json")
        val f = MeshArtifactStore.download(ctx, art)
            ?: error("从组网云盘下载 SSH 配置失败（请确认组网 VPN 已连接）")
        val obj = JSONObject(f.readText())
        // Both checks run before saveProfile, so a profile lacking defaultHost or a privateKey
        // containing "PRIVATE KEY" throws and leaves the cached profile untouched.
        require(obj.optString("defaultHost").isNotBlank()) { "profile 缺 defaultHost 字段" }
        require(obj.optString("privateKey").contains("PRIVATE KEY")) { "profile 缺 privateKey" }
        saveProfile(ctx, obj)
        return obj
    }

    fun register(context: Context) {
        ToolRegistry.register(object : AgentTool {
            override val name = "ssh.run"
            override val description = "在组网内 SSH 主机执行 shell 命令，返回 stdout/stderr/exitCode（输出截断 4000 字符）。" +
                "默认主机 = 组网服务器 203.0.113.10:22（用户 opsuser，密钥认证；需组网 VPN 在线）。" +
                "可显式传 host/port/user + password 或 key 覆盖。适合：看服务状态、tail 日志、docker ps、重启容器等运维动作。"
            override val schema = JSONObject().put("type", "object")
                .put("properties", JSONObject()
                    .put("command", JSONObject().put("type", "string").put("description", "要执行的 shell 命令"))
                    .put("host", JSONObject().put("type", "string").put("description", "默认组网服务器"))
                    .put("port", JSONObject().put("type", "integer"))
                    .put("user", JSONObject().put("type", "string"))
                    .put("password", JSONObject().put("type", "string").put("description", "密码认证（可选）"))
                    .put("key", JSONObject().put("type", "string").put("description", "PEM/OpenSSH 私钥全文（可选，覆盖 profile 密钥）"))
                    .put("timeoutSec", JSONObject().put("type", "integer").put("description", "默认 30，上限 120"))
                ).put("required", JSONArray(listOf("command")))

            override suspend fun execute(args: JSONObject): String = withContext(Dispatchers.IO) {
                var profile = loadProfile(context)
                // A non-blank key argument replaces the profile key; a blank or missing one falls
                // back to the cached privateKey.
                var keyPem = args.optString("key").ifBlank { profile.optString("privateKey") }
                val password = args.optString("password").ifBlank { "" }
                // 既无密钥也无密码时，自动从云盘拉密钥；拉取失败则忽略，交由下方凭据检查报错。
                if (keyPem.isBlank() && password.isBlank()) {
                    // A failed pull is swallowed and profile and keyPem keep their loaded values;
                    // the require below then reports the missing credentials.
                    runCatching { pullProfile(context) }
                        .onSuccess { p -> profile = p; keyPem = p.optString("privateKey") }
                }
                // Each connection field resolves in the same order: call argument, then profile
                // field, then built-in default.
                val host = args.optString("host").ifBlank { profile.optString("defaultHost") }.ifBlank { "203.0.113.10" }
                // has() is checked so that an explicit port argument takes precedence; otherwise
                // the profile's defaultPort is used, or 22 when that is absent.
                val port = if (args.has("port")) args.optInt("port") else profile.optInt("defaultPort", 22)
                val username = args.optString("user").ifBlank { profile.optString("defaultUser") }.ifBlank { "opsuser" }
                // Example: timeoutSec 300 clamps to 120, giving 120000 ms, and 0 becomes 1 s; the
                // same value bounds both the channel connect and the read loop.
                val timeoutMs = args.optInt("timeoutSec", 30).coerceIn(1, 120) * 1000
                // A missing or blank command throws IllegalArgumentException here, after any
                // profile pull above has already run.
                val cmd = args.reqString("command")

                require(keyPem.isNotBlank() || password.isNotBlank()) {
                    "无可用凭据：已尝试自动从组网云盘拉取失败（确认组网 VPN 已连接、云盘有 agentconfig/ssh_profile.json），或显式传 password/key 参数"
                }

                val jsch = JSch()
                // The PEM text is handed to JSch as UTF-8 bytes with no public key and no
                // passphrase.
                if (keyPem.isNotBlank()) jsch.addIdentity("flomo-agent", keyPem.toByteArray(Charsets.UTF_8), null, null)
                val session = jsch.getSession(username, host, port)
                try {
                    if (password.isNotBlank()) session.setPassword(password)
                    // Known hosts are set before connect so the host key check during the
                    // handshake can use the stored keys.
                    jsch.setKnownHosts(knownHostsFile(context).absolutePath)
                    session.setConfig("StrictHostKeyChecking", "accept-new")
                    session.connect(10000)
                    val ch = session.openChannel("exec") as ChannelExec
                    ch.setCommand(cmd)
                    ch.setPty(false)
                    // The streams are obtained before ch.connect so output written as soon as the
                    // command starts is captured.
                    val out = ch.inputStream
                    val err = ch.errStream
                    ch.connect(timeoutMs)

                    val stdout = ByteArrayOutputStream()
                    val stderr = ByteArrayOutputStream()
                    val buf = ByteArray(4096)
                    val deadline = System.currentTimeMillis() + timeoutMs
                    // Each pass drains whatever is available on both streams without blocking. The
                    // loop exits once the channel is closed and both streams are empty, and it
                    // sleeps 120 ms only after a pass that read nothing.
                    while (System.currentTimeMillis() < deadline) {
                        var any = false
                        while (out.available() > 0) { val n = out.read(buf); if (n < 0) break; stdout.write(buf, 0, n); any = true }
                        while (err.available() > 0) { val n = err.read(buf); if (n < 0) break; stderr.write(buf, 0, n); any = true }
                        if (ch.isClosed && out.available() == 0 && err.available() == 0) break
                        if (!any) Thread.sleep(120)
                    }
                    val closed = ch.isClosed
                    // -1 stands for a command that was still running when the deadline passed.
                    val exit = if (ch.isClosed) ch.exitStatus else -1
                    ch.disconnect()

                    buildString {
                        append("exit=$exit host=$host user=$username")
                        // Each stream is truncated on its own, so a report can hold up to 4000
                        // characters of stdout plus 4000 of stderr.
                        if (stdout.size() > 0) { append("\n\n[stdout]\n"); append(take(stdout.toString("UTF-8"))) }
                        if (stderr.size() > 0) { append("\n\n[stderr]\n"); append(take(stderr.toString("UTF-8"))) }
                        if (!closed) append("\n\n(超时未退出，输出可能不完整)")
                    }.ifBlank { "exit=$exit（无输出）" }
                } finally {
                    // Runs in finally so the session is disconnected even when connect, channel
                    // setup or reading throws.
                    session.disconnect()
                }
            }
        })

        // ssh.provision：显式触发从云盘拉 SSH profile，允许 AI 主动调用（如"配置 SSH"）
        ToolRegistry.register(object : AgentTool {
            override val name = "ssh.provision"
            override val description = "从组网云盘拉取 SSH profile（专用密钥）并保存到本机，之后 ssh.run 即可免参直连默认主机。" +
                "用户说「配置 SSH/导入 SSH」时调用。"
            override val schema = JSONObject().put("type", "object").put("properties", JSONObject())
            override suspend fun execute(args: JSONObject): String = withContext(Dispatchers.IO) {
                // Unlike in ssh.run, a failed pull here propagates to the caller as an exception.
                val p = pullProfile(context)
                "已保存 SSH profile：host=${p.optString("defaultHost")}:${p.optInt("defaultPort")} " +
                "user=${p.optString("defaultUser")}，密钥 ${p.optString("privateKey").length} 字符。现在可以 ssh.run 了。"
            }
        })
    }

    /**
     * Example: a 5000-character string becomes its first 4000 characters followed by a truncation
     * marker line.
     */
    fun take(s: String) = if (s.length > 4000) s.take(4000) + "\n…(截断)" else s

    /**
     * A blank value counts as missing, so an empty string argument is rejected just like an absent
     * one.
     */
    fun JSONObject.reqString(key: String): String =
        optString(key).ifBlank { throw IllegalArgumentException("缺少参数 $key") }
}
