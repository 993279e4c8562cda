/*
 * Builds a synthetic track, a run followed by a lift that ends about now, and checks what
 * RideAnnouncer speaks and how it handles audio focus. The text-to-speech engine appears only
 * after onAnalysis returns, so the test polls for the shadow instance and then fires its onInit
 * with SUCCESS itself. Calling speak again must abandon the exact focus request the first phrase
 * held.
 */
package com.rentetor.tracker.tracking

import android.app.Application
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.analysis.Fix
import com.rentetor.tracker.analysis.RideAnalyzer
import com.rentetor.tracker.analysis.SegType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class RideAnnouncerTest {
    @Test fun liftRideAfterARunIsAnnounced() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A 150 s run down 300 m, then 400 s up a lift that ended just now.
        val fixes = ArrayList<Fix>(); var t = System.currentTimeMillis() - 560_000; var lat = 45.0; var alt = 2300.0
        // Each step is 2 s: latitude moves north × 2 / 111 000 degrees, since a degree is about
        // 111 km. Altitude moves up × 2, so the run's 75 steps at -2 m/s lose 300 m and the lift's
        // 200 steps at 0.75 m/s gain 300 m.
        fun leg(secs: Int, north: Double, up: Double, speed: Float) = repeat(secs / 2) {
            t += 2000; lat += north * 2 / 111_000; alt += up * 2; fixes += Fix(t, lat, 7.0, alt, speed, 5f)
        }
        leg(150, -10.0, -2.0, 10f); leg(400, 3.0, 0.75, 3f)
        val a = RideAnalyzer.analyze(fixes)
        assertEquals(SegType.LIFT, a.segments.last().type)

        // 7L is the session id passed along with the analysis.
        RideAnnouncer.onAnalysis(app, 7L, a)
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s, idling the main looper each turn, until a TextToSpeech instance
        // has been created.
        while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val text = tts.lastSpokenText
        // Spoken from voice/lines.json: the intro line, then one run with its vertical.
        assertTrue(text, text.startsWith("Snowprint update.") && "one run," in text && "meters of vertical" in text)
        // A newer phrase cuts this one short and gives back the audio focus it held.
        val am = shadowOf(app.getSystemService(AudioManager::class.java))
        // The held request is captured before speak, so the later check can compare identity
        // rather than equality.
        val held = am.lastAudioFocusRequest.audioFocusRequest
        RideAnnouncer.speak(app, "Two")
        assertSame(held, am.lastAbandonedAudioFocusRequest)
    }
}
