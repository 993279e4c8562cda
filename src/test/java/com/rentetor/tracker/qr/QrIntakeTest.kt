/*
 * Checks QrIntake.parse: all four link forms that carry the token give QrRef(token), a six-digit
 * short code typed with a space is accepted only when allowShort is true, and a link on another
 * host gives null.
 */
package com.rentetor.tracker.qr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrIntakeTest {
    private val tok = "Ab3_x-9kLmN0"

    @Test
    fun parsesEachLinkFormAndRejectsForeignOnes() {
        for (s in listOf("snowprint-q:$tok", "https://tracker.example/q/$tok", "http://www.tracker.example/q/$tok", "snowprint://q/$tok"))
            // Each input string is passed as the assertion message, so a failure names the form
            // that broke.
            assertEquals(s, QrRef(token = tok), QrIntake.parse(s))
        assertEquals(QrRef(short = "428173"), QrIntake.parse("428 173", allowShort = true))
        assertNull(QrIntake.parse("428 173"))
        assertNull(QrIntake.parse("https://other.example/q/$tok"))
    }
}
