/*
 * Main entry screen: onCreate reads one-shot boolean intent extras, starts optional self-test, ACP
 * round-trip and chat-demo routines on their own threads, schedules the daily review worker,
 * starts the push connection, then builds the Compose UI. UiPrefs.load must run before setContent,
 * because the composition reads UiPrefs.darkMode when it first runs. MetaTools holds this activity
 * from onCreate until onDestroy clears it. The test routines call runBlocking on plain threads, so
 * the UI thread never waits on them.
 */
package com.callenia.flomo

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.core.view.WindowCompat
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.capability.MetaTools
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.ilink.IlinkBotLoop
import com.callenia.flomo.push.DailyReviewWorker
import com.callenia.flomo.ui.FlomoApp
import com.callenia.flomo.ui.theme.FlomoTheme
import com.callenia.flomo.ui.theme.UiPrefs

/**
 * 主 Activity。
 *
 * 同时负责：
 *  - 调度 DailyReviewWorker
 *  - 启动 RealtimePush 长连接
 *  - 处理启动 intent extras → 透传到 Compose
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 🔌 评测用：把当前 Activity 注册给 MetaTools。
        MetaTools.attachActivity(this)

        // 🦞 提前申请通知权限。
        //    Android 13(API 33) 起需运行期授权。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // requestPermissions is asynchronous, so the rest of onCreate runs before the user
            // answers; 1001 only tags the result callback.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }

        // 一次性开关：启动后直接进捕获页
        val openCapture = intent?.getBooleanExtra("open_capture", false) ?: false
        // 一次性开关：直接拉起今日回顾页
        val openReview = intent?.getBooleanExtra("open_review", false) ?: false

        // 🧪 open_agent_test → 后台线程跑 AgentRuntime 自检 + IlinkBotLoop 模拟消息，
        //    结果打到 logcat 标签 flomo_agent_test
        if (intent?.getBooleanExtra("open_agent_test", false) == true) {
            // The two runBlocking calls run one after the other, so the mock message is sent only
            // after the self-test result is logged. If selfTest throws, the thread ends and the
            // second log never appears.
            Thread({
                // 在独立线程里同步等待，不占 UI 线程
                Log.i("flomo_agent_test", "\n" +
                    kotlinx.coroutines.runBlocking { AgentRuntime.selfTest(this@MainActivity) })
                Log.i("flomo_agent_test",
                    "mock reply: " + kotlinx.coroutines.runBlocking {
                        IlinkBotLoop.injectMock(this@MainActivity, "create memo: agent-e2e-full #agent")
                    })
            }, "agent-e2e").start()
        }

        // 🔌 ACP 联调：-ei open_acp_e2e 1 [-es acp_url ws://IP:8766]
        //    initialize + newSession + 流式 prompt 全链路，结果打 logcat 标签 flomo_acp_e2e。
        //    地址支持每次 -es 覆盖。
        //    仅调试包生效。
        if (intent?.getBooleanExtra("open_acp_e2e", false) == true &&
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // getStringExtra returns null when acp_url is absent, and then the built-in default
            // endpoint is used.
            val acpUrl = intent.getStringExtra("acp_url") ?: "ws://192.168.1.26:8766"
            Thread({
                // t0 is taken before the profile writes, so the logged latency covers the config
                // update, initialize, newSession and the whole prompt turn.
                val t0 = System.currentTimeMillis()
                kotlinx.coroutines.runBlocking {
                    // 与生产 UI 走同一路径：写一个 acp 档 + applyActive 切主
                    ProviderConfig.upsertProfile(
                        this@MainActivity,
                        ProviderConfig.ProviderProfile(
                            id = "e2e_acp", name = "dsh-echo(组网)",
                            kind = "acp",
                            acpUrl = acpUrl, enabled = true
                        )
                    )
                    // The profile must be upserted first, because applyActive looks it up by the
                    // id "e2e_acp".
                    ProviderConfig.applyActive(this@MainActivity, "e2e_acp")
                    val client = com.callenia.flomo.agent.acp.AcpConnectionFactory
                        .create(com.callenia.flomo.agent.acp.AcpEndpoint(host = "dsh-echo", wsUrl = acpUrl))
                    // The calls depend on their order: newSession needs an initialized client, and
                    // promptTurn needs its sessionId. An exception at any step logs FAIL, and the
                    // finally block closes the client on both paths.
                    try {
                        val init = client.initialize()
                        Log.i("flomo_acp_e2e", "initialize OK protocol=" + init.optString("protocolVersion"))
                        val sessionId = client.newSession(cwd = "/")
                        Log.i("flomo_acp_e2e", "newSession OK sessionId=$sessionId")
                        // promptTurn：收集流式回来的文本块
                        val chunks = StringBuilder()
                        // Only AGENT_MESSAGE_CHUNK updates are kept, appended in arrival order;
                        // other update kinds are dropped.
                        val r = client.promptTurn(sessionId, text = "组网联调 ping") { u ->
                            if (u.kind == com.callenia.flomo.agent.acp.Acp.UpdateKind.AGENT_MESSAGE_CHUNK) chunks.append(u.text)
                        }
                        val ms = System.currentTimeMillis() - t0
                        Log.i("flomo_acp_e2e", "prompt OK stop=${r.stopReason} chunks=[$chunks] latency=${ms}ms")
                        Log.i("flomo_acp_e2e", "E2E RESULT: PASS")
                    } catch (e: Exception) {
                        Log.e("flomo_acp_e2e", "E2E RESULT: FAIL ${e.message}", e)
                    } finally { client.close() }
                }
            }, "acp-e2e").start()
        }

        // 💬 聊天模式 demo：-ei open_chat_demo 1 → 切到 CHAT 模式 + 灌一段示例对话。
        //    种数据用独立线程做，不占主线程。
        if (intent?.getBooleanExtra("open_chat_demo", false) == true) {
            // The UI mode is set on the main thread before setContent, so the first frame already
            // opens in CHAT mode.
            com.callenia.flomo.ui.plugin.UiModePrefs.set(this, com.callenia.flomo.ui.plugin.UiMode.CHAT)
            Thread({
                runCatching { com.callenia.flomo.data.ChatRepository.init(this) }
                // The fixed 1200 ms wait is the only sync between init and seedDemo. An init
                // failure is swallowed silently; only a seed failure is logged.
                Thread.sleep(1200) // 等库就绪
                runCatching { com.callenia.flomo.data.ChatRepository.seedDemo() }
                    .onSuccess { Log.i("flomo_chat_demo", "seed demo session ready") }
                    .onFailure { Log.e("flomo_chat_demo", "seed failed", it) }
            }, "chat-demo-seed").start()
        }

        // 启动时调度每日回顾任务
        runCatching { DailyReviewWorker.schedule(this) }

        // 🦞 启动长连接接收推送，失败不影响启动。
        runCatching { com.callenia.flomo.net.pb.RealtimePush.start(applicationContext) }

        // 加载全局 UI 偏好，UI 落地时统一读取
        UiPrefs.load(applicationContext)

        // UiPrefs.darkMode values: 0 follows the system, 1 is light, 2 is dark.
        setContent {
            // 全局 UI 偏好：0=跟随系统 / 1=浅色 / 2=暗色
            val darkModePref = UiPrefs.darkMode
            val systemInDark = isSystemInDarkTheme()
            // Example: a pref of 1 with the system in dark mode gives darkTheme = false. A pref of
            // 0, or any value other than 1 and 2, follows isSystemInDarkTheme().
            val darkTheme = when (darkModePref) {
                1 -> false
                2 -> true
                else -> systemInDark
            }

            FlomoTheme(darkTheme = darkTheme) {
                // 状态栏 / 导航栏图标色跟随主题，防止白字压在浅卡片上"看不到"
                val ctr = WindowCompat.getInsetsController(window, window.decorView)
                // A light status bar means dark icons, so a light theme (darkTheme = false) gets
                // dark icons. This runs again on every recomposition of this block.
                ctr.isAppearanceLightStatusBars = !darkTheme
                ctr.isAppearanceLightNavigationBars = !darkTheme
                // The raw pref goes in rather than darkTheme, so the settings screen can still
                // show "follow system"; onSetThemeMode saves the choice through UiPrefs.
                FlomoApp(
                    currentThemeMode = darkModePref,
                    onSetThemeMode = { mode -> UiPrefs.setDarkMode(applicationContext, mode) },
                    initialOpenCapture = openCapture,
                    initialOpenReview = openReview,
                )
            }
        }
    }

    override fun onDestroy() {
        // Passing null drops the reference MetaTools kept from onCreate, so it does not outlive
        // this activity.
        super.onDestroy()
        // 评测用：解绑 Activity，避免泄漏。
        MetaTools.attachActivity(null)
    }
}
