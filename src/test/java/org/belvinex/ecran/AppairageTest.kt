/*
 * Pairs a device by ordered broadcast, the way adb sends it. Appairage must then list it under a
 * label built from its type and name, recognise it by its key, forget it after retirer, and refuse
 * a key that is too short. The reply is the broadcast's result data, read by a final receiver.
 */
package org.belvinex.ecran

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.belvinex.Reglages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppairageTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Demande d'ajout par câble, comme l'adb de l'appareil la diffuse ; rend la réponse. */
    private fun diffuser(appareil: String, cle: String): String? {
        var reponse: String? = null
        val demande = Intent(RecepteurAppairage.ACTION).setPackage(ctx.packageName)
            .putExtra("type", "commande").putExtra("nom", "Salon_bas")
            .putExtra("appareil", appareil).putExtra("cle", cle)
        // The final receiver runs after RecepteurAppairage and reads the resultData that it left.
        ctx.sendOrderedBroadcast(demande, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { reponse = resultData }
        }, null, 0, null, null)
        // Idling the main looper delivers the broadcast and runs the final receiver before the
        // reply is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return reponse
    }

    @Test fun aDeviceAddedByBroadcastIsListedThenRemoved() {
        Reglages.init(ctx)
        val reponse = diffuser("boitier-1", "0123456789abcdef0123")
        // The reply starts with this phone's id, before the first ';'.
        assertEquals(Reglages.idTelephone, reponse?.substringBefore(';'))
        val appairage = Appairage.de(ctx)
        val a = appairage.liste().single { it.appareil == "boitier-1" }
        // The commande type is shown as Télécommande, and the underscore in Salon_bas becomes a
        // space.
        assertEquals("Télécommande · Salon bas", a.libelle)
        assertEquals(a, appairage.reconnaitre("0123456789abcdef0123"))

        appairage.retirer(a.jeton)
        assertNull(appairage.liste().firstOrNull { it.appareil == "boitier-1" })
        // Once the device is removed, its token is no longer recognised.
        assertNull(appairage.reconnaitre(a.jeton))
        // une clé trop courte est refusée
        assertEquals("refus", diffuser("boitier-2", "court"))
    }
}
