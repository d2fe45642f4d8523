/*
 * Checks under Robolectric the scanner loop sound built by createAudioFeedback. Building it starts
 * playback once the media player has prepared, and stopScannerLoopWithFadeOut ends it after a
 * fade. A stop issued before preparation keeps the loop from ever starting. The main looper is
 * idled after each step, because the assertions only see a change once the posted work has run.
 */
package org.belvinex.feedback

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.belvinex.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioFeedbackTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun theProcessingSoundLoopsTheScannerResourceUntilFadedOut() {
        // seul le son du scanner est connu du lecteur : une autre source ne jouerait pas
        val scanner = Uri.parse("android.resource://${ctx.packageName}/${R.raw.scanner}")
        // ShadowMediaPlayer plays only data sources registered beforehand; MediaInfo(3000, 0)
        // gives a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, scanner), ShadowMediaPlayer.MediaInfo(3000, 0))
        val son = ctx.createAudioFeedback().volume(0.3f).build()
        // Idling lets preparation complete and the loop start before the first assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(son.isAudioPlaying())
        son.stopScannerLoopWithFadeOut(100)
        // 300 ms of looper time covers the 100 ms fade with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(son.isAudioPlaying())

        // arrêté avant d'être prêt : la boucle ne démarre pas ensuite
        val bref = ctx.createAudioFeedback().volume(0.3f).build()
        // No idle has run yet, so the player is still unprepared when the stop arrives.
        bref.stopScannerLoop()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(bref.isAudioPlaying())
    }
}
