package org.belvinex

import android.os.Looper
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.belvinex.db.AppDatabase
import org.belvinex.ecran.ServeurEcran
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun fermer() = AppDatabase.fermer()

    @Test fun demarreAvecSesServicesPuisSArreteProprement() {
        val controleur = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activite = controleur.get()
        // Premier lancement : un premier livre est créé et ouvert, la base répond.
        assertTrue(attendre { shadowOf(Looper.getMainLooper()).idle(); activite.activeBook != null })
        assertEquals(1, runBlocking { activite.db.libraryDao().getAllBooks() }.size)
        assertNotNull(activite.ttsManager)
        assertNotNull(activite.captureEngine)
        // Le serveur d'écran répond sur son port, puis se tait une fois l'activité détruite.
        assertTrue(attendre { identite() != null })
        controleur.pause().stop().destroy()
        assertTrue(attendre { identite() == null })
    }

    private fun identite(): String? =
        try { URL("http://localhost:${ServeurEcran.PORT}/identite").readText() } catch (e: IOException) { null }

    private fun attendre(condition: () -> Boolean): Boolean {
        repeat(100) { if (condition()) return true; Thread.sleep(50) }
        return false
    }
}
