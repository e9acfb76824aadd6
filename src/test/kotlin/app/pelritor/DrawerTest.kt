/*
 * Robolectric tests of the drawer. The theme toggle is stored at once, while the browser call flow
 * is stored only after the dialog confirms it. Leaving the family ends the session both on the
 * device and on the backend.
 */
package app.pelritor

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerTest : AppTestSupport() {
    private fun openDrawer() {
        compose.onNodeWithContentDescription("Открыть меню").performClick()
        compose.waitForIdle()
    }

    @Test
    fun keepsThemeAndConfirmedCallFlow() {
        launchMain()
        openDrawer()
        waitForText("Тёмная тема").performClick()
        await("dark theme kept") { store.darkThemeOverride == true }
        // With no session the app shows the welcome screen, which has no leave item.
        assertFalse(textShown("Покинуть семью"))

        openDrawer()
        waitForText("Звонки через браузер").performClick()
        waitForText("Звонки будут открываться в браузере.")
        // Cancelling drops the pending choice, so the stored flow stays false.
        waitForText("Отмена").performClick()
        compose.waitForIdle()
        assertFalse(store.useLegacyCallFlow)

        openDrawer()
        waitForText("Звонки через браузер").performClick()
        waitForText("Подтвердить").performClick()
        await("legacy flow kept") { store.useLegacyCallFlow }
    }

    @Test
    fun leavesFamily() {
        otherDevice("Мама", "SUN123", create = true)
        val petya = signIn("Петя", "SUN123")
        launchMain()
        waitForText("Мама")
        openDrawer()
        waitForText("Покинуть семью").performClick()
        waitForText("Семейные видеозвонки без регистрации")
        // Only Мама remains on the backend, and the local token is cleared.
        assertTrue(petya.member_id !in backend.members)
        assertNull(store.authToken)
        assertEquals(1, backend.members.size)
    }
}
