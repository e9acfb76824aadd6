/*
 * Launches MainActivity and checks its first screen. Without a session, its last permission
 * request asks for notifications alone and the welcome text shows. With a stored session,
 * relatives and the family code show.
 */
package app.pelritor

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {
    @Test
    fun opensOnWelcomeWithoutSessionAndAsksForNotifications() {
        launchMain().onActivity { activity ->
            compose.waitForIdle()
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        }
        waitForText("Семейные видеозвонки без регистрации").assertExists()
    }

    @Test
    fun opensOnMembersWithStoredSession() {
        otherDevice("Мама", "SUN123", create = true)
        signIn("Петя", "SUN123")
        launchMain()
        waitForText("Мама").assertExists()
        waitForText("Код семьи: SUN123").assertExists()
    }
}
