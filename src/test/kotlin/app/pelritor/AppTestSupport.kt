package app.pelritor

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.pelritor.data.ApiFactory
import app.pelritor.data.PelriTorApi
import app.pelritor.data.SessionStore
import app.pelritor.model.AuthResponse
import app.pelritor.model.FamilyAuthRequest
import app.pelritor.stubs.StandInBackend
import androidx.compose.ui.test.printToString
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** The app pointed at a fresh stand-in backend; other family members act through the app's own ApiFactory. */
abstract class AppTestSupport {
    /**
     * An empty rule, because each test launches its own activities through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val backend = StandInBackend()
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val store get() = SessionStore(context)

    @Before
    fun pointAtStandIn() {
        // The lifecycle library keeps the first Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // This is set before any activity starts, so the app's first request already goes to the
        // test backend.
        store.useCustomBackendServer = true
        store.customBackendServerUrl = backend.url
    }

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After
    fun stopStandIn() {
        // Activities are closed before the backend stops.
        scenarios.forEach { it.close() }
        backend.stop()
    }

    fun <T : Activity> launch(intent: Intent): ActivityScenario<T> = ActivityScenario.launch<T>(intent).also { scenarios += it }

    fun launchMain(): ActivityScenario<MainActivity> = launch(Intent(context, MainActivity::class.java))

    /** Another device's member: creates the family when [create] is set, else joins it. */
    fun otherDevice(name: String, code: String, create: Boolean = false): Pair<AuthResponse, PelriTorApi> = runBlocking {
        // The device id is derived from the name, so every name acts as a separate device.
        val request = FamilyAuthRequest(code, name, "device-$name", null)
        // Create and join need no token. The second client carries the token those calls return.
        val anonymous = ApiFactory.create(backend.url) { null }
        val auth = if (create) anonymous.createFamily(request) else anonymous.joinFamily(request)
        auth to ApiFactory.create(backend.url) { auth.auth_token }
    }

    /** Stores the session of a member that joins [code] on the stand-in, as a past join would have. */
    fun signIn(name: String, code: String): AuthResponse {
        val auth = otherDevice(name, code).first
        store.authToken = auth.auth_token
        store.familyCode = auth.family_code
        store.displayName = auth.display_name
        store.memberId = auth.member_id
        return auth
    }

    fun waitForText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Waiting first matters because onNodeWithText fails at once unless exactly one node
        // matches.
        await("\"$text\" shown") { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text, substring)
    }

    /** Lets the app's requests to the stand-in finish and the screen settle until [condition] holds. */
    fun await(what: String, condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 seconds, letting Compose go idle between checks. On
        // timeout, the message includes the semantics tree.
        val deadline = System.currentTimeMillis() + 10_000
        compose.waitForIdle()
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting: $what " + compose.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString() }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    fun textShown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}
