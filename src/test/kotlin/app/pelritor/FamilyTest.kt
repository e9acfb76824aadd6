/*
 * Robolectric tests of creating a family with a code issued by the server and of joining by code.
 * They include the server's refusal shown on screen and a check that the network log never
 * contains the auth token.
 */
package app.pelritor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.OkHttpClient
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyTest : AppTestSupport() {
    /**
     * Reads the generated code from its label by dropping the fixed prefix; "Сгенерированный код:
     * X" gives X.
     */
    private fun shownCode() = waitForText("Сгенерированный код: ", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].single().text.removePrefix("Сгенерированный код: ")

    @Test
    fun createsFamilyWithTheServersCode() {
        launchMain()
        waitForText("Создать семью").performClick()
        val first = shownCode()
        waitForText("Сгенерировать новый код").performClick()
        // Asking again must return a different code, and the code field takes the latest one.
        await("a new code") { shownCode() != first }
        val code = shownCode()
        waitForText("Код семьи").assert(hasText(code))

        // Without a name nothing is created, and the form asks for both the name and the code.
        waitForText("Создать семью").performClick()
        waitForText("Заполните имя и код семьи")
        waitForText("Ваше имя").performTextInput("Аня")
        waitForText("Создать семью").performClick()

        waitForText("Код семьи: $code")
        waitForText("Это вы")
        // The family is created under exactly the code that was shown.
        assertEquals(code, backend.families.keys.single())
        assertEquals(listOf("Аня"), backend.members.values.map { it.displayName })
    }

    @Test
    fun joinsByCodeAndShowsTheServersRefusal() {
        otherDevice("Мама", "SUN123", create = true)
        val logged = CopyOnWriteArrayList<String>()
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        // Collects every record logged under OkHttpClient's logger name, so the token check at the
        // end has lines to inspect.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        launchMain()
        waitForText("Войти по коду").performClick()
        waitForText("Ваше имя").performTextInput("Петя")
        waitForText("Код семьи").performTextInput("MOON99")
        waitForText("Войти").performClick()
        waitForText("Комната не найдена")
        assertNull(store.authToken)

        waitForText("Назад").performClick()
        waitForText("Семейные видеозвонки без регистрации")
        waitForText("Войти по коду").performClick()
        // The name typed before Back is kept, so only the code is replaced.
        waitForText("Код семьи").performTextReplacement("SUN123")
        waitForText("Войти").performClick()
        waitForText("Мама")
        waitForText("Это вы")
        assertEquals(setOf("Мама", "Петя"), backend.members.values.map { it.displayName }.toSet())
        okHttpLog.removeHandler(handler)
        // Passes only if something was logged and no logged line contains the token stored after
        // the join.
        assertFalse(logged.isEmpty() || logged.any { store.authToken!! in it })
    }
}
