/*
 * The account page. Signed out, it takes the server address, the account (optionally registering
 * it) and the server superuser used for sync, and signs in through AccountCenter. Signed in, it
 * shows the account, server and avatar (AvatarStore), lets the sync credentials be replaced
 * (syncCredentials verifies them first) and signs out. oauthSignIn signs in through the server's
 * OAuth2 provider: it opens the provider page in the browser and leaves OAuthCallbackHandler a
 * callback that the LAN capability server's /oauth/callback hands the code to; the code is then
 * exchanged for the user session. syncCredentials reports its outcome by
 * writing into the caller's Compose states instead of returning a value.
 */
package com.callenia.flomo.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.capability.CapabilityServer
import com.callenia.flomo.net.pb.AccountCenter
import com.callenia.flomo.net.pb.OAuthCallbackHandler
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.net.pb.PbSession
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.theme.Spacing
import com.callenia.flomo.ui.theme.brandGreen
import com.callenia.flomo.util.AvatarStore
import kotlinx.coroutines.launch

/**
 * 账号：未登录 → 服务器 + 账号 + 同步管理员；已登录 → 账号信息、头像、同步凭据、退出。
 */
@Composable
fun AccountScreen(sink: NavSink) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { AccountCenter.ensureInit(context) }
    val acct by AccountCenter.state.collectAsState()

    val server = remember { mutableStateOf(SyncConfig.storedUrl) }
    val email = remember { mutableStateOf("") }
    val pwd = remember { mutableStateOf("") }
    val adminMail = remember { mutableStateOf("") }
    val adminPwd = remember { mutableStateOf("") }
    var register by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Bumped after an avatar change so the avatar row reads AvatarStore again.
    var avatarVer by remember { mutableIntStateOf(0) }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            AvatarStore.set(context, uri) { ok ->
                avatarVer++
                TopTip.show(if (ok) "头像已更新" else "头像仅保存在本机（上传失败）", ok)
            }
            avatarVer++
        }
    }

    ScreenScaffold("账号", onBack = { sink.on(NavEvent.Back) }) {
        if (acct.signedIn) {
            SectionGroup("当前账号") {
                SettingsCard {
                    SettingRow(Icons.Outlined.AccountCircle, acct.identity, value = if (acct.offline) "离线" else acct.email)
                    SettingRow(Icons.Outlined.Dns, "服务器", value = acct.serverUrl.removePrefix("http://").removePrefix("https://"))
                    val avatar = remember(avatarVer) { AvatarStore.displayModel(context) }
                    SettingRow(Icons.Outlined.Face, "头像", value = if (avatar != null) "已设置" else "未设置", chevron = true,
                        onClick = { pickAvatar.launch("image/*") })
                    SettingRow(Icons.AutoMirrored.Outlined.Logout, "退出登录", onClick = {
                        AccountCenter.signOut(context)
                        TopTip.show("已退出登录")
                    })
                }
            }
            Spacer(Modifier.height(Spacing.sectionGap))
            SectionGroup("同步凭据") {
                SettingsCard {
                    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            if (acct.canSync) "已可同步笔记。更换服务器管理员账号时在此填写。" else "当前账号不能同步笔记：填写服务器管理员账号。",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        OutlinedTextField(adminMail.value, { adminMail.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("管理员邮箱") })
                        OutlinedTextField(adminPwd.value, { adminPwd.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                            label = { Text("管理员密码") }, visualTransformation = PasswordVisualTransformation())
                        Button(enabled = !busy.value && adminMail.value.isNotBlank() && adminPwd.value.isNotBlank(), onClick = {
                            busy.value = true; error.value = ""
                            scope.launch { syncCredentials(context, adminMail, adminPwd, error, busy) }
                        }) { Text("验证并保存") }
                    }
                }
            }
        } else {
            SectionGroup("登录") {
                SettingsCard {
                    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(server.value, { server.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("服务器地址") })
                        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("邮箱") })
                        OutlinedTextField(pwd.value, { pwd.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                            label = { Text("密码") }, visualTransformation = PasswordVisualTransformation())
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("注册新账号", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                            Switch(checked = register, onCheckedChange = { register = it },
                                colors = SwitchDefaults.colors(checkedTrackColor = brandGreen))
                        }
                        Text("同步用的服务器管理员（留空则用上面的账号）", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        OutlinedTextField(adminMail.value, { adminMail.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("管理员邮箱") })
                        OutlinedTextField(adminPwd.value, { adminPwd.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                            label = { Text("管理员密码") }, visualTransformation = PasswordVisualTransformation())
                        Button(enabled = !busy.value && server.value.isNotBlank() && email.value.isNotBlank() && pwd.value.isNotBlank(), onClick = {
                            busy.value = true; error.value = ""
                            scope.launch {
                                val r = AccountCenter.signIn(context, server.value, email.value, pwd.value, adminMail.value, adminPwd.value, register)
                                busy.value = false
                                r.exceptionOrNull()?.let { error.value = AccountCenter.describe(it) }
                                if (r.isSuccess) { pwd.value = ""; adminPwd.value = ""; TopTip.show(if (register) "注册成功，已登录" else "已登录"); register = false }
                            }
                        }) { Text(if (register) "注册并登录" else "登录") }
                    }
                }
                SettingsCard(Modifier.padding(top = Spacing.Xs)) {
                    SettingRow(Icons.Outlined.Link, "第三方账号登录", chevron = true, onClick = {
                        if (!busy.value && server.value.isNotBlank()) {
                            busy.value = true; error.value = ""
                            scope.launch { oauthSignIn(context, server.value, error, busy) }
                        }
                    })
                }
            }
        }
        if (error.value.isNotBlank()) {
            Text(error.value, Modifier.padding(top = Spacing.Xs), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(Spacing.Xl))
    }
}

/** 第三方登录：浏览器授权 → 本机 /oauth/callback 回跳 → 用 code 换用户会话。 */
private suspend fun oauthSignIn(context: Context, server: String, error: MutableState<String>, busy: MutableState<Boolean>) {
    if (!AccountCenter.setServer(context, server.trim().trimEnd('/'))) {
        error.value = "连不上服务器，检查地址或网络"; busy.value = false; return
    }
    val sdk = PbSdk.get(context)
    val provider = runCatching {
        sdk.pb.send("GET", "/api/collections/users/auth-methods")["oauth2"]?.jsonObject?.get("providers")?.jsonArray
            ?.firstOrNull()?.jsonObject
    }.getOrElse { error.value = AccountCenter.describe(it); busy.value = false; return }
    if (provider == null) { error.value = "服务器没有开启第三方登录"; busy.value = false; return }
    fun field(p: JsonObject, k: String) = p[k]?.jsonPrimitive?.content.orEmpty()
    val redirect = "http://127.0.0.1:8765/oauth/callback"
    // The capability server receives the browser's redirect and hands it to this callback.
    CapabilityServer.start(context)
    OAuthCallbackHandler.pending = { code, state, err ->
        CoroutineScope(Dispatchers.IO).launch {
            val failure = when {
                err.isNotBlank() -> AccountCenter.Fail.Invalid("授权失败：$err")
                state != field(provider, "state") -> AccountCenter.Fail.Invalid("授权失败：state 不符")
                else -> AccountCenter.attempt {
                    sdk.user.exchange("/api/collections/users/auth-with-oauth2", buildJsonObject {
                        put("provider", field(provider, "name")); put("code", code)
                        put("codeVerifier", field(provider, "codeVerifier")); put("redirectURL", redirect)
                    }.toString())
                }
            }
            if (failure == null) {
                sdk.onAuthChanged(); PbSession.publishFrom(sdk); AccountCenter.publish(context)
                TopTip.show("已登录")
            } else error.value = AccountCenter.describe(failure)
            busy.value = false
        }
    }
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(field(provider, "authURL") + URLEncoder.encode(redirect, "UTF-8")))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { error.value = "无法打开浏览器" }
    // The browser may be closed without authorizing, so sign-in stays available meanwhile.
    busy.value = false
}

/** 同步凭据（邮箱 + 同步密码）。 */
private suspend fun syncCredentials(context: Context, email: MutableState<String>, pwd: MutableState<String>,
                                     error: MutableState<String>, busy: MutableState<Boolean>) {
    val r = AccountCenter.setSyncCredentials(context, email.value, pwd.value)
    if (r.isSuccess) { TopTip.show("同步凭据已验证并保存"); pwd.value = "" }
    // On failure the password is kept and error receives AccountCenter's description; busy is
    // cleared either way.
    r.exceptionOrNull()?.let { error.value = AccountCenter.describe(it) }
    busy.value = false
}
