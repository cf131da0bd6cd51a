/*
 * The two kinds of login a PocketBase server knows, each with the collection it signs in against.
 */
package com.callenia.flomo.net.pb

/** 登录身份：普通用户 / 超级用户。 */
enum class PbIdentity(val collection: String) {
    User("users"),
    Superuser("_superusers"),
}
