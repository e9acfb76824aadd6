/*
 * Robolectric tests of the members screen for Петя, who is signed in, with Мама in family SUN123.
 * They cover the cards, copying the code, a refresh failure compared with being offline, removing
 * a member after confirmation, and locking the family against new joins. Each test drives the UI
 * and then checks the backend's members and families.
 */
package app.pelritor

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import app.pelritor.model.FamilyAuthRequest
import app.pelritor.data.ApiFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class MembersTest : AppTestSupport() {
    private var mamaId = 0
    private var petyaId = 0

    @Before
    fun family() {
        mamaId = otherDevice("Мама", "SUN123", create = true).first.member_id
        petyaId = signIn("Петя", "SUN123").member_id
    }

    @Test
    fun showsCardsCopiesCodeAndMarksUnreadChat() {
        store.markChatUnread(mamaId)
        launchMain()
        waitForText("Чат •")
        waitForText("Это вы")
        // Петя's own card shows "Это вы" instead of a call button, so exactly one call button
        // exists.
        compose.onAllNodesWithText("Позвонить").assertCountEquals(1)

        // Tapping the code line copies the bare code without its label and confirms with a toast.
        waitForText("Код семьи: SUN123").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SUN123", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Код семьи скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedRefreshClearsSessionAndReturnsToWelcome() {
        launchMain()
        waitForText("Мама")
        // Once Петя is deleted on the backend, the next refresh fails with a server answer. The
        // app then drops the session and returns to the welcome screen.
        backend.members.remove(petyaId)
        waitForText("Обновить").performClick()
        waitForText("Не удалось загрузить участников")
        waitForText("Семейные видеозвонки без регистрации")
        assertNull(store.authToken)
    }

    @Test
    fun offlineRefreshKeepsSessionAndMembers() {
        launchMain()
        waitForText("Мама")
        // With the server stopped, the refresh fails at the connection level. The app only shows
        // the error and keeps both the session and the list.
        backend.stop()
        waitForText("Обновить").performClick()
        waitForText("Failed to connect", substring = true)
        assertNotNull(store.authToken)
        assertTrue(textShown("Мама"))
    }

    @Test
    fun removesMemberOnlyAfterConfirmation() {
        launchMain()
        // A rightward swipe across the card asks for confirmation instead of deleting at once.
        waitForText("Мама").performTouchInput { swipeRight(startX = 0f, endX = 600f) }
        waitForText("Удалить участника?")
        waitForText("Отмена").performClick()
        compose.waitForIdle()
        assertTrue(mamaId in backend.members)

        waitForText("Мама").performTouchInput { swipeRight(startX = 0f, endX = 600f) }
        waitForText("Удалить участника?")
        // The swipe backdrop also shows "Удалить", so the node with a click action must be the
        // dialog's button.
        compose.onNode(hasText("Удалить") and hasClickAction()).performClick()
        await("Мама removed") { compose.onAllNodesWithText("Мама").fetchSemanticsNodes().isEmpty() }
        assertEquals(setOf(petyaId), backend.members.keys)
    }

    @Test
    fun locksJoining() {
        launchMain()
        waitForText("Мама")
        compose.onNodeWithContentDescription("Меню семьи").performClick()
        waitForText("Вход новым участникам: открыт").performClick()
        // The lock is read back from the backend's family record rather than from the screen.
        await("lock stored") { backend.families.getValue("SUN123").joinLocked }
        compose.onNodeWithContentDescription("Меню семьи").performClick()
        waitForText("Вход новым участникам: закрыт")

        val refusal = runCatching {
            // A new client without a token that tries to join the locked family gets HTTP 403.
            runBlocking { ApiFactory.create(backend.url) { null }.joinFamily(FamilyAuthRequest("SUN123", "Вася", "device-3", null)) }
        }.exceptionOrNull()
        assertEquals(403, (refusal as HttpException).code())
    }
}
