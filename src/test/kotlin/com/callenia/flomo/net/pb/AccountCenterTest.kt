/*
 * Sign up, sign out, sign in, a wrong password and an unreachable server, through AccountCenter
 * against the stand-in sync server.
 */
package com.callenia.flomo.net.pb

import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.StubServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Application that AccountCenter, SyncConfig and PbSdk are given as their
 * context.
 */
@RunWith(RobolectricTestRunner::class)
class AccountCenterTest {
    /**
     * This is a getter, so each use asks RuntimeEnvironment for the application again instead of
     * keeping one captured when the instance is built.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun signUpSignOutSignInAndWrongPassword() = runBlocking {
        // use closes the server when the block ends, including when an assertion fails partway.
        StubServer().use { s ->
            val up = AccountCenter.signIn(ctx, s.base, "u@flomo.test", "user-pass-1", "admin@flomo.test", "admin-pass-1", register = true)
            // The failure's message is passed as the assertion message, so a failed sign-up
            // reports its cause.
            assertTrue(up.exceptionOrNull()?.message, up.isSuccess)
            AccountCenter.state.value.let { assertTrue(it.signedIn && it.canSync); assertEquals("u@flomo.test", it.email) }
            // After a successful sign-in, the address passed in is the stored sync server address.
            assertEquals(s.base, SyncConfig.serverUrl)

            AccountCenter.signOut(ctx)
            assertFalse(AccountCenter.state.value.signedIn)
            // Sign-out must clear both the SDK's logged-in user and the stored sync credentials.
            assertFalse(PbSdk.get(ctx).user.loggedIn || SyncConfig.hasCredentials)

            val bad = AccountCenter.signIn(ctx, s.base, "u@flomo.test", "wrong-pass", "admin@flomo.test", "wrong-pass", register = false)
            // Wrong credentials must come back as Fail.Invalid, not as some other failure, and the
            // state must stay signed out.
            assertTrue(bad.exceptionOrNull() is AccountCenter.Fail.Invalid)
            assertEquals("账号或密码不对", bad.exceptionOrNull()?.message)
            assertFalse(AccountCenter.state.value.signedIn)

            // The user account alone signs in, but it is no superuser, so it cannot sync.
            assertTrue(AccountCenter.signIn(ctx, s.base, "u@flomo.test", "user-pass-1", "", "", register = false).isSuccess)
            // state is read only after verify, so the assertions below check what verify left in
            // it.
            AccountCenter.verify(ctx)
            AccountCenter.state.value.let { assertTrue(it.signedIn); assertFalse(it.canSync); assertFalse(it.offline) }
            assertEquals("u@flomo.test", PbSession.session.value.email)
            // Signing out again keeps this session from carrying into later tests in the same
            // process.
            AccountCenter.signOut(ctx)
        }
    }

    @Test fun unreachableServerKeepsThePreviousAddress() = runBlocking {
        // Binding port 0 takes a free port, and use closes the socket at once, so signIn dials a
        // port that this test no longer listens on.
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // An earlier address is saved first, so the test can show that a failed sign-in does not
        // overwrite it.
        SyncConfig.saveServerUrl(ctx, "http://127.0.0.1:1")
        val r = AccountCenter.signIn(ctx, dead, "u@flomo.test", "user-pass-1", "", "", register = false)
        assertTrue(r.exceptionOrNull() is AccountCenter.Fail.Unreachable)
        assertEquals("http://127.0.0.1:1", SyncConfig.serverUrl)
    }
}
