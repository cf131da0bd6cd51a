/*
 * Small named key-value store for secrets (tokens, passwords). Each name gets its own private
 * SharedPreferences file; values are kept AES-GCM encrypted under a per-install key held in the
 * same app-private storage. get returns null for a missing key; clear removes one key.
 */
package com.callenia.flomo.net.pb

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** 安全存储：按 name 分文件，值加密落盘。 */
class SecureStore(context: Context, name: String) {
    private val prefs = context.applicationContext.getSharedPreferences("secure_$name", Context.MODE_PRIVATE)
    private val keyPrefs = context.applicationContext.getSharedPreferences("secure__key", Context.MODE_PRIVATE)

    private fun key(): SecretKeySpec {
        val stored = keyPrefs.getString("k", null)
        val raw = if (stored != null) Base64.decode(stored, Base64.NO_WRAP) else ByteArray(32).also {
            SecureRandom().nextBytes(it)
            keyPrefs.edit().putString("k", Base64.encodeToString(it, Base64.NO_WRAP)).commit()
        }
        return SecretKeySpec(raw, "AES")
    }

    fun get(key: String): String? {
        val v = prefs.getString(key, null) ?: return null
        val all = Base64.decode(v, Base64.NO_WRAP)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, all, 0, 12))
        return String(c.doFinal(all, 12, all.size - 12), Charsets.UTF_8)
    }

    fun put(key: String, value: String) {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val out = iv + c.doFinal(value.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(key, Base64.encodeToString(out, Base64.NO_WRAP)).commit()
    }

    fun clear(key: String) {
        prefs.edit().remove(key).commit()
    }
}
