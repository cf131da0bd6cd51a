/*
 * ssh.run against Debian's OpenSSH server started on a loopback port with a throwaway key; the SSH
 * profile setting points the default host at this machine, so the fixed default host is never used.
 */
package com.callenia.flomo.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.tools.SshTools
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SshToolsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * The process's stderr is merged into stdout and the call waits for the process to exit. Its
     * output and exit code are not checked.
     */
    private fun run(vararg cmd: String) = ProcessBuilder(*cmd).redirectErrorStream(true).start().also { it.waitFor() }

    @Test fun sshRunOnLocalSshd() {
        val dir = Files.createTempDirectory("sshd").toFile()
        // The key is written quietly in PEM format with an empty passphrase. The user key below is
        // made the same way.
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", "$dir/host")
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", "$dir/user")
        File(dir, "authorized_keys").writeText(File(dir, "user.pub").readText())
        val port = ServerSocket(0).use { it.localPort }
        File(dir, "sshd_config").writeText("ListenAddress 127.0.0.1\nPort $port\nHostKey $dir/host\nPidFile $dir/pid\n" +
            "AuthorizedKeysFile $dir/authorized_keys\nStrictModes no\nPermitRootLogin yes\nPasswordAuthentication no\nUsePAM no\n")
        // OpenSSH's sshd expects the /run/sshd directory to exist before it starts.
        File("/run/sshd").mkdirs()
        val user = System.getProperty("user.name")
        // -D keeps sshd in the foreground so destroy() can stop it, and -e sends its log to
        // stderr.
        val sshd = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "$dir/sshd_config").redirectErrorStream(true).start()
        try {
            // Tries to connect up to 50 times, sleeping 100 ms after each failed attempt.
            repeat(50) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@repeat; Thread.sleep(100) }
            SshTools.saveProfile(ctx, JSONObject().put("defaultHost", "127.0.0.1").put("defaultPort", port)
                .put("defaultUser", user).put("privateKey", File(dir, "user").readText()))
            SshTools.register(ctx)
            // The escaped dollar sign keeps Kotlin from interpolating, so the remote shell
            // computes 1+2. The command writes to both streams and exits with 3.
            val out = runBlocking { ToolRegistry.dispatch("ssh.run", "{\"command\":\"echo hi-\$((1+2)); echo oops >&2; exit 3\"}") }
            assertEquals("exit=3 host=127.0.0.1 user=$user\n\n[stdout]\nhi-3\n\n\n[stderr]\noops\n", out)
            // An unknown user fails login. ssh.run then returns an error string instead of
            // throwing.
            val bad = runBlocking { ToolRegistry.dispatch("ssh.run", "{\"command\":\"true\",\"key\":\"x\",\"user\":\"nobody-here\"}") }
            assertTrue(bad, bad.startsWith("error: ssh.run 执行失败"))
        } finally { sshd.destroy(); dir.deleteRecursively() }
    }
}
