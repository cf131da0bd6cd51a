/*
 * Cloud drive: cloud.put stores text locally and mirrors it to the stand-in's agent_cloud_files
 * collection (the record's file is served at the stored remote URL); cloud.get reads it back;
 * delete removes the remote record too.
 */
package com.callenia.flomo.agent.bridge

import com.callenia.flomo.data.CloudDriveRepository
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudToolsTest {
    @Test fun putGetAndDelete() = runBlocking {
        StubServer().use { s ->
            val ctx = RuntimeEnvironment.getApplication()
            // The server URL and credentials are saved before init.
            SyncConfig.saveServerUrl(ctx, s.base)
            SyncConfig.saveCredentials(ctx, "admin@flomo.test", "admin-pass-1")
            CloudDriveRepository.init(ctx)
            val args = JSONObject().put("namespace", "notes").put("key", "/notes/plan.md").put("content", "# 计划\n周末读书")
            // The leading slash of the key is dropped in the stored id "notes/plan.md". The byte
            // count is the UTF-8 size: 2 + 6 + 1 + 12 = 21.
            assertEquals("已上传: notes/plan.md (${"# 计划\n周末读书".toByteArray().size} bytes)", CloudPutTool { JSONObject() }.execute(args))
            // The get call passes only "plan.md" and still finds the file, so the namespace
            // supplies the folder.
            assertEquals("# 计划\n周末读书", CloudGetTool { JSONObject() }.execute(JSONObject().put("namespace", "notes").put("key", "plan.md")))

            val remote = CloudDriveRepository.byId("notes/plan.md")!!.remoteUrl
            assertTrue(remote, remote.startsWith("${s.base}/api/files/agent_cloud_files/"))
            // Fetches the remote copy directly over HTTP, outside the repository.
            assertEquals("# 计划\n周末读书", OkHttpClient().newCall(Request.Builder().url(remote).build()).execute().use { it.body!!.string() })

            CloudDriveRepository.delete("notes/plan.md")
            // After delete, the remote file must be gone (404), not just the local entry.
            assertEquals(404, OkHttpClient().newCall(Request.Builder().url(remote).build()).execute().use { it.code })
            // A missing file comes back from the tool as an error string, not as an exception.
            assertEquals("error: 文件不存在: notes/plan.md", CloudGetTool { JSONObject() }.execute(JSONObject().put("namespace", "notes").put("key", "plan.md")))
        }
    }
}
