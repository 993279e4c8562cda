/*
 * Tests the Api session against a fresh StubServer. Register, logout and login store a token and
 * profile. A failed login keeps the session. A 401 clears it. A 403 fills bannedMessage. failure
 * runs a suspend block and casts what it threw to ApiException, so a block that does not throw
 * fails the test at the cast.
 */
package com.rentetor.tracker.account

import com.rentetor.tracker.startTestServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiLoginTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server = startTestServer()

    @After fun stop() = server.stop()

    private fun failure(block: suspend () -> Unit) =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test
    fun registerThenLoginStoresTheSession() = runBlocking {
        Api.register("anna", "secret12", "Anna")
        // Logging out first means the later login has to store the session by itself.
        Api.logout()
        Api.login("anna", "secret12")
        assertNotNull(Api.token())
        assertEquals("Anna", Api.me.value?.nickname)
        // A wrong password gives the server's error; a failed login keeps the session.
        val e = failure { Api.login("anna", "wrong-pw") }
        assertEquals(401, e.status)
        assertEquals("Wrong username or password", e.message)
        assertNotNull(Api.token())
    }

    @Test
    fun unauthorizedClearsTheSession() = runBlocking {
        Api.register("anna", "secret12", "Anna")
        // The replacement server listens on a new port, and startTestServer points the server
        // setting at it.
        server.stop(); server = startTestServer()   // a fresh server knows no token
        assertEquals(401, failure { Api.refreshMe() }.status)
        assertNull(Api.token())
        assertNull(Api.me.value)
    }

    @Test
    fun banOnMeSetsBannedMessage() = runBlocking {
        // This server reads its data files from the temporary folder, so a config.json written
        // there applies to it.
        server.stop(); server = startTestServer(tmp.root)
        Api.register("anna", "secret12", "Anna")
        // Written after registering, so registration succeeds and only refreshMe meets the ban.
        File(tmp.root, "config.json").writeText("""{"banned": {"anna": "Suspended for spam"}}""")
        assertEquals(403, failure { Api.refreshMe() }.status)
        // The text comes from the config file's banned entry for the user.
        assertEquals("Suspended for spam", Api.bannedMessage.value)
    }
}
