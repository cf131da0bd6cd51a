/*
 * Wraps the SDK's auth state as a login flag and an Account snapshot built from the user record's
 * fields.
 */
package com.callenia.flomo.net.pb

/** Current user view over the SDK auth store. */
class UsersStore(private val sdk: PbSdk) {

    data class Account(val id: String, val email: String, val name: String)

    val loggedIn: Boolean get() = sdk.user.loggedIn

    fun getAccount(): Account? {
        // No token, or an empty id, yields null; other missing fields become empty strings.
        sdk.user.tokenOf() ?: return null
        return Account(
            id = sdk.user.recordField("id").orEmpty(),
            email = sdk.user.recordField("email").orEmpty(),
            name = sdk.user.recordField("name").orEmpty(),
        ).takeIf { it.id.isNotEmpty() }
    }
}
