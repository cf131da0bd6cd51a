/*
 * The WebDAV block of the WebDAV page: address, user and password fields, "保存并测试" (save to
 * WebDavConfig, then create the backup directory) and "立即备份" (export every memo to one
 * Markdown file on the server). Both buttons share one busy flag.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SettingsRepo
import com.callenia.flomo.data.WebDavConfig
import kotlinx.coroutines.launch

/** WebDAV 备份设置。 */
@Composable
fun WebDavSection(repo: MemoRepo) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    remember { WebDavConfig.attach(context) }
    val url = remember { mutableStateOf(SettingsRepo.webdav.url) }
    val user = remember { mutableStateOf(SettingsRepo.webdav.user) }
    val pwd = remember { mutableStateOf(SettingsRepo.webdav.password) }
    val busy = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(url.value, { url.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("服务器地址") }, placeholder = { Text(WebDavConfig.SUGGEST_URL) })
        OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("用户名") }, placeholder = { Text(WebDavConfig.SUGGEST_USER) })
        OutlinedTextField(pwd.value, { pwd.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("密码") }, visualTransformation = PasswordVisualTransformation())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = !busy.value, onClick = {
                busy.value = true
                WebDavConfig.save(context, url.value, user.value, pwd.value)
                scope.launch { checkWebDavDirectory(url, user, pwd, busy) }
            }) { Text("保存并测试") }
            Button(enabled = !busy.value && SettingsRepo.webdav.isConfigured, onClick = {
                busy.value = true
                scope.launch { backupToWebDav(repo, busy) }
            }, content = backupNowContent)
        }
    }
}
