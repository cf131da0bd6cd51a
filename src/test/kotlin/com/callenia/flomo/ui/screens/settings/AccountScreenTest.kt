/*
 * The account page against the stand-in sync server: registering signs in and shows the account,
 * signing out brings the sign-in form back, and a wrong password shows the server's refusal;
 * OAuth sign-in opens the provider page, whose redirect reaches the app's /oauth/callback.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import com.callenia.flomo.net.StubServer
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.net.pb.OAuthCallbackHandler
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Both tests start a fresh StubServer inside use { }, which closes it even when an assertion
 * throws. Each test points the screen at that server by replacing the text of the server-address
 * field, then drives fields and buttons by their labels. Sign-in results arrive asynchronously, so
 * waitForText polls up to 15 s instead of asserting at once. The OAuth test plays the browser
 * itself with OkHttp, then hands the code and state straight to OAuthCallbackHandler.
 */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * onAllNodes with fetchSemanticsNodes gives an empty list when nothing matches, so the check
     * can be polled. hasText matches the whole text unless substring is set.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun registerSignOutAndWrongPassword() {
        StubServer().use { s ->
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { AccountScreen(NavSink { }) }
            // Text replacement clears what the field already holds, whereas performTextInput would
            // append to it.
            compose.onNodeWithText("服务器地址").performTextReplacement(s.base)
            compose.onNodeWithText("邮箱").performScrollTo().performTextInput("u@flomo.test")
            compose.onNodeWithText("密码").performScrollTo().performTextInput("user-pass-1")
            // isToggleable must match exactly one node. The admin fields filled next are looked up
            // only after this switch has been clicked.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("管理员邮箱").performScrollTo().performTextInput("admin@flomo.test")
            compose.onNodeWithText("管理员密码").performScrollTo().performTextInput("admin-pass-1")
            compose.onNodeWithText("注册并登录").performScrollTo().performClick()
            waitForText("退出登录")
            // Index 0 is used because the email can appear in more than one node, and
            // onNodeWithText would fail on more than one match.
            compose.onAllNodes(hasText("u@flomo.test"))[0].assertExists()
            compose.onNodeWithText("已可同步笔记。更换服务器管理员账号时在此填写。").assertExists()

            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            waitForText("注册新账号")
            // Only the password is typed, so this sign-in uses whatever email the form still holds
            // after sign-out.
            compose.onNodeWithText("密码").performScrollTo().performTextInput("wrong-pass")
            // hasClickAction narrows the exact-text "登录" match to a clickable node, so another
            // node with the same text cannot make the match ambiguous.
            compose.onNode(hasText("登录") and hasClickAction()).performScrollTo().performClick()
            waitForText("账号或密码不对")
        }
    }

    /**
     * The sign-in click starts the provider page as an activity. peekNextStartedActivity waits for
     * it without consuming it, and nextStartedActivity then takes its URL. Redirects are not
     * followed, so the Location header is read instead of requested.
     */
    @Test fun oauthSignInThroughTheCallback() {
        StubServer().use { s ->
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent { AccountScreen(NavSink { }) }
            compose.onNodeWithText("服务器地址").performTextReplacement(s.base)
            compose.onNodeWithText("第三方账号登录").performScrollTo().performClick()
            compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivity() != null }
            // The browser: the provider approves and redirects to the app's /oauth/callback, which the
            // capability server hands to OAuthCallbackHandler (done here directly: port 8765 is shared
            // by every test run on this machine).
            val back = OkHttpClient.Builder().followRedirects(false).build()
                .newCall(Request.Builder().url(shadowOf(activity).nextStartedActivity.data.toString()).build())
                .execute().use { it.header("Location")!!.toHttpUrl() }
            // The URL is passed as the failure message, so a wrong redirect target shows up in the
            // test output.
            assertTrue(back.toString(), back.toString().startsWith("http://127.0.0.1:8765/oauth/callback?"))
            // The code and state from the redirect's query string are handed over directly; a
            // missing parameter fails on the !!.
            OAuthCallbackHandler.deliver(back.queryParameter("code")!!, back.queryParameter("state")!!, "")
            waitForText("退出登录")
            compose.onAllNodes(hasText("oauth@flomo.test"))[0].assertExists()
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
        }
    }
}
