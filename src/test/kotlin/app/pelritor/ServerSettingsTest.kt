/*
 * Checks the store's server overrides and the repository's health probe: a custom API base applies
 * only while it is switched on, a custom Jitsi address replaces a join link's origin, and a closed
 * port makes the probe fail.
 */
package app.pelritor

import app.pelritor.data.PelriTorRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ServerSettingsTest : AppTestSupport() {
    @Test
    fun requestsGoToTheCustomBackendOnlyWhileItIsOn() {
        assertEquals(backend.url, store.effectiveApiBaseUrl("https://api.example/"))
        store.customBackendServerUrl = "backend.family.example"
        assertEquals("https://backend.family.example/", store.effectiveApiBaseUrl("https://api.example/"))
        store.useCustomBackendServer = false
        assertEquals("https://api.example/", store.effectiveApiBaseUrl("https://api.example/"))
    }

    @Test
    fun customJitsiServerReplacesTheHostAndKeepsThePath() {
        val joinUrl = "https://meet.example.org/pelritor-sun123-4?lang=ru"
        assertEquals(joinUrl, store.applyJitsiOverride(joinUrl))
        store.useCustomJitsiServer = true
        store.customJitsiServerUrl = "http://jitsi.family.example:8443/"
        // The path /pelritor-sun123-4 and the query ?lang=ru survive, and the override's trailing
        // slash is not doubled.
        assertEquals("http://jitsi.family.example:8443/pelritor-sun123-4?lang=ru", store.applyJitsiOverride(joinUrl))
    }

    @Test
    fun checksHealthOfACandidateServer() {
        val repository = PelriTorRepository(context)
        assertTrue(runBlocking { repository.checkHealth(backend.url) })
        // Binding port 0 and closing the socket at once yields a port that normally has no
        // listener.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val closed = "http://${InetAddress.getLoopbackAddress().hostAddress}:$closedPort"
        // A refused connection must throw, not return false.
        assertTrue(runCatching { runBlocking { repository.checkHealth(closed) } }.isFailure)
    }
}
