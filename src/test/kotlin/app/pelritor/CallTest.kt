/*
 * Robolectric tests of starting calls from the members list and of inviting more members into a
 * running call. Before each test, Мама and Петя (the signed-in user) are in family SUN123. The app
 * talks to a local backend whose rooms record who was invited. The started activities are read
 * from the shadow application and then launched for real to inspect the call screen.
 */
package app.pelritor

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.pelritor.data.PelriTorRepository
import app.pelritor.model.PushTokenRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallTest : AppTestSupport() {
    private var mamaId = 0

    @Before
    fun family() {
        mamaId = otherDevice("Мама", "SUN123", create = true).first.member_id
        signIn("Петя", "SUN123")
    }

    /**
     * Drains the shadow's queue of started activities, skipping permission requests, and retries
     * until a real activity appears. generateSequence stops at the first null, so each poll
     * returns either the first non-permission intent or null.
     */
    private fun startedActivity(): Intent {
        var intent: Intent? = null
        await("an activity started") {
            intent = generateSequence { shadowOf(context).nextStartedActivity }
                .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            intent != null
        }
        return intent!!
    }

    /**
     * Searches the view tree depth-first and returns the first WebView it meets.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }

    @Test
    fun callsOneMemberInTheAppWithTheCustomJitsiServer() {
        store.useCustomJitsiServer = true
        store.customJitsiServerUrl = "meet.family.example"
        launchMain()
        waitForText("Позвонить").performClick()
        val intent = startedActivity()
        // single() also asserts that the tap created exactly one room.
        val room = backend.rooms.values.single()
        // Only Мама's card has a call button, so she is the only member invited.
        assertEquals(setOf(mamaId), room.invitedMemberIds)
        assertEquals(JitsiCallActivity::class.java.name, intent.component?.className)

        launch<JitsiCallActivity>(intent).onActivity { activity ->
            val webView = webViewIn(activity.window.decorView)!!
            assertEquals("https://meet.family.example/call/${room.name}", shadowOf(webView).lastLoadedUrl)

            // A link that no installed app takes stays on the call page.
            shadowOf(context).checkActivities(true)
            val link = object : WebResourceRequest {
                override fun getUrl() = Uri.parse("unknown-app://room")
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // A result of true means the WebView does not load the link itself. With activity
            // checking on, no installed activity resolves the unknown scheme.
            assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, link))
        }
    }

    @Test
    fun callsEveryoneInTheBrowserWithTheLegacyFlow() {
        store.useLegacyCallFlow = true
        launchMain()
        waitForText("Позвонить всем").performClick()
        val intent = startedActivity()
        // With the legacy flow, calling everyone opens the room's join URL through an ACTION_VIEW
        // intent instead of the in-app call screen.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(backend.rooms.values.single().joinUrl), intent.data)
    }

    @Test
    fun invitesChosenMembersIntoTheRunningCall() {
        // Вася joins and registers a push token, which makes him a second member who can still be
        // invited.
        val (vasya, vasyaApi) = otherDevice("Вася", "SUN123")
        runBlocking { vasyaApi.updatePushToken(PushTokenRequest("token-vasya")) }
        // Петя has already invited Мама through the repository, so the call screen starts with her
        // as the only invited member.
        val joinUrl = runBlocking { PelriTorRepository(context).inviteCall(mamaId) }.join_url
        val room = backend.rooms.values.single()
        launch<JitsiCallActivity>(JitsiCallActivity.createIntent(context, joinUrl, listOf(mamaId)))

        compose.onNodeWithContentDescription("Пригласить участников").performClick()
        // Confirming with nobody chosen closes the dialog and leaves the invited set as it was.
        waitForText("Пригласить").performClick()
        await("dialog closed") { !textShown("Пригласить в звонок") }
        assertEquals(setOf(mamaId), room.invitedMemberIds)

        compose.onNodeWithContentDescription("Пригласить участников").performClick()
        // Members already invited to the call are left out of the choice list.
        assertFalse(textShown("Мама"))
        waitForText("Вася").performClick()
        waitForText("Пригласить").performClick()
        await("invite stored") { vasya.member_id in room.invitedMemberIds }
        await("invite confirmed") { ShadowToast.getTextOfLatestToast() == "Приглашение отправлено" }

        compose.onNodeWithContentDescription("Пригласить участников").performClick()
        // Once everyone else is invited, the dialog shows only the empty-state text.
        waitForText("Нет доступных участников")
    }
}
