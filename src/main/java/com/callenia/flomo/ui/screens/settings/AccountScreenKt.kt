/*
 * Verifies and saves sync credentials through AccountCenter, reporting the outcome by writing into
 * the caller's Compose states instead of returning a value.
 */
package com.callenia.flomo.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callenia.flomo.net.pb.AccountCenter
import com.callenia.flomo.ui.components.TopTip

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
