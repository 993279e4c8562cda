package com.rentetor.tracker.account

import com.rentetor.tracker.startTestServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiLoginTest {
    private val server = startTestServer()

    @After fun stop() = server.stop()

    @Test
    fun registerThenLoginStoresTheSession() = runBlocking {
        Api.register("anna", "secret12", "Anna")
        Api.logout()
        Api.login("anna", "secret12")
        assertNotNull(Api.token())
        assertEquals("Anna", Api.me.value?.nickname)
    }
}
