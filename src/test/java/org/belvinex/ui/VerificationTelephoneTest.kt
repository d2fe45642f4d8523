/*
 * Runs verifierTelephone against a Robolectric phone with one back camera of 4000×3000 and 2 GiB
 * of memory. It checks the ordered list of controls, their states and details, and the summary
 * text from texteBilan. The check runs on a background coroutine while the test thread keeps
 * advancing the main looper. Reglages is set up with a 4:3 format and sensPhotoVerifs at 1, and is
 * reset by reflection afterwards.
 */
package org.belvinex.ui

import android.app.ActivityManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.belvinex.Reglages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class VerificationTelephoneTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // Reglages keeps the first test application's preferences: let the next test start afresh
    @After fun oublierReglages() = Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }

    /**
     * Each turn advances the looper by 100 ms of fake time and gives the IO thread 5 ms of real
     * time; once the result is complete, await returns at once.
     */
    private fun verifier(): List<Controle> {
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val r = GlobalScope.async(Dispatchers.IO) { verifierTelephone(context) }
        // the voice check runs on the main looper: let it run, and its 6 s timeout elapse
        while (!r.isCompleted) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
        return runBlocking { r.await() }
    }

    @Test fun phoneChecks() {
        val carac = ShadowCameraCharacteristics.newCameraCharacteristics()
        // The camera has a back lens, a 4000×3000 pixel array, autofocus modes and no flash.
        Shadow.extract<ShadowCameraCharacteristics>(carac).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 4))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", carac)
        // 2L shl 30 is 2 GiB, and the test expects ATTENTION for Mémoire.
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30 })
        Reglages.init(context)
        // The format appears at the end of the orientation detail, and sensPhotoVerifs = 1 shows
        // as "1/2 pages".
        Reglages.formatPhoto = "4:3"
        Reglages.sensPhotoVerifs = 1
        val r = verifier()
        val etats = r.associate { it.nom to it.etat }
        assertEquals(listOf("Téléphone", "Appareil photo", "Lampe du téléphone", "Sens des photos", "Mémoire",
            "Reconnaissance du texte", "Voix française", "Wi-Fi", "Écran sans fil"), r.map { it.nom })
        val A = EtatControle.ATTENTION; val I = EtatControle.INFO
        // Téléphone and Reconnaissance du texte are left out of the state comparison.
        assertEquals(mapOf("Appareil photo" to EtatControle.BON, "Lampe du téléphone" to I, "Sens des photos" to I,
            "Mémoire" to A, "Voix française" to A, "Wi-Fi" to I, "Écran sans fil" to I),
            etats - "Téléphone" - "Reconnaissance du texte")
        // 4000 × 3000 = 12,000,000 points, shown as "12 millions".
        assertEquals("12 millions de points, mise au point automatique", r[1].detail)
        assertEquals("en cours de vérification (1/2 pages) · 4:3", r[3].detail)
        val bilan = texteBilan(context, r).lines()
        // Each summary line starts with a state marker: OK for BON, -- for INFO and !! for
        // ATTENTION, followed by the name before " :".
        assertEquals(listOf("OK Appareil photo", "-- Lampe du téléphone", "!! Mémoire"),
            listOf(bilan[2], bilan[3], bilan[5]).map { it.substringBefore(" :") })
    }
}
