package com.rentetor.tracker.group

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AdpcmTest {
    @Test
    fun aToneRoundTripsThroughClip() {
        val tone = ShortArray(16001) { (sin(it * 2 * PI * 440 / 16000) * 12000).toInt().toShort() }
        val back = Clip.decode(Clip.encode(tone, 1024))
        assertEquals(tone.size, back.size)
        // After the step size has adapted (the first block), the error stays a few percent of the amplitude.
        val err = (1024 until tone.size).maxOf { abs(tone[it] - back[it]) }
        assertTrue("max error $err", err < 600)
    }
}
