/*
 * Tests a library transfer in which one app plays both phones. A ServeurEcran publishes an offer
 * built from a Sauvegarde zip, and a Transfert.Recherche finds it either through NSD callbacks the
 * test fires itself or through the Wi-Fi gateway fallback. The found Transfert.Source then goes to
 * Transfert.recevoir with a code, and the test checks the received bytes, the progress count, the
 * server's event sequence, and how wrong codes close the offer. The server reports events from its
 * own threads, so assertions on them poll with short sleeps.
 */
package org.belvinex

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.belvinex.db.AppDatabase
import org.belvinex.db.BookEntity
import org.belvinex.ecran.ServeurEcran
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** L'ancien et le nouveau téléphone sont ici le même : l'un sert, l'autre reçoit, sur 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class TransfertTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The server's threads write this list and the test thread reads it, hence a copy-on-write
     * list.
     */
    private val evenements = CopyOnWriteArrayList<String>()
    /**
     * The state lambda returns an empty screen state, because only the transfer side of the server
     * is exercised here.
     */
    private val serveur = ServeurEcran(ctx, { ServeurEcran.Etat("", emptyList(), 0, false) })
        .apply { surTransfert = { evenements += it } }
    private val recherche = Transfert.Recherche(ctx)

    /**
     * Stops the search, then the server, then closes the database singleton, so the next test
     * starts without open sockets or listeners.
     */
    @After fun fin() { recherche.arreter(); serveur.arreter(); AppDatabase.fermer() }

    /** L'ancien téléphone publie sa bibliothèque (zip de Sauvegarde) sous un code. */
    private fun offrir(code: String): File {
        val zip = File(ctx.cacheDir, "transfert/BelviNex_transfert.zip")
        // The !! makes a failed export fail the test here. The export's book and page counts
        // become the offer's counts, which the receiver reads back as Source.livres and
        // Source.pages.
        val infos = Sauvegarde.exporterFichier(ctx, zip)!!
        // The offer expires DUREE_OFFRE milliseconds from now, so it stays open while the test
        // runs.
        serveur.offre = ServeurEcran.Offre(zip, code, System.currentTimeMillis() + Transfert.DUREE_OFFRE,
            infos.livres.size, infos.pages)
        return zip
    }

    @Test fun theNewPhoneFindsTheOfferAndReceivesTheLibraryWithTheCode() {
        // One book is inserted before the export, so the offer announces 1 book and 0 pages, as
        // checked below.
        runBlocking { AppDatabase.getDatabase(ctx).libraryDao().insertBook(BookEntity(title = "Contes")) }
        val zip = offrir("4321")
        serveur.demarrer()
        recherche.demarrer()
        // le réseau annonce le service ; sa résolution donne cette machine
        val nsd = shadowOf(ctx.getSystemService(NsdManager::class.java))
        val trouve = NsdServiceInfo().apply { serviceName = "BelviNex-ancien"; serviceType = ServeurEcran.TYPE_SERVICE }
        // single() also checks that the search registered exactly one discovery listener for the
        // service type.
        nsd.getDiscoveryListeners(ServeurEcran.TYPE_SERVICE)!!.single().onServiceFound(trouve)
        // Resolving to loopback with the server's port makes the discovered address this same
        // process.
        nsd.getResolveListeners(trouve)!!.single().onServiceResolved(NsdServiceInfo().apply {
            host = InetAddress.getByName("127.0.0.1"); port = ServeurEcran.PORT })
        // The expected string only matches while ServeurEcran.PORT is 8765.
        assertEquals(setOf("127.0.0.1:8765"), recherche.adresses.toSet())
        var sources = emptyList<Transfert.Source>()
        // Polls sources() up to 50 times, 100 ms apart (about five seconds). The isEmpty check
        // stops further queries once a source appears.
        repeat(50) { if (sources.isEmpty()) { sources = recherche.sources(); Thread.sleep(100) } }
        val source = sources.single()
        // Both sides run in one app, so the source carries this phone's own id.
        assertEquals(Reglages.idTelephone, source.id)
        assertEquals(1 to 0, source.livres to source.pages)

        val recu = File(ctx.cacheDir, "reception/BelviNex_reception.zip")
        // A wrong code gives CodeFaux, and the right code still works afterwards: one miss does
        // not close the offer.
        assertTrue(Transfert.recevoir(source, "0000", recu) { _, _ -> } is Transfert.Resultat.CodeFaux)
        var octets = 0L
        // The progress callback's first argument is the number of bytes received so far, and its
        // last value must equal the zip's length.
        assertEquals(Transfert.Resultat.Recu, Transfert.recevoir(source, "4321", recu) { n, _ -> octets = n })
        assertArrayEquals(zip.readBytes(), recu.readBytes())
        assertEquals(zip.length(), octets)
        // The assertions below expect this to end with a fini event naming Build.MODEL and with
        // the server's offer cleared.
        signalTransferEnd(source, "4321")
        // the server answers first, then tells its own side
        repeat(50) { if (evenements.size < 4) Thread.sleep(100) }
        assertEquals(listOf("code", "envoi", "envoye", "fini:${Build.MODEL}"), evenements)
        assertNull(serveur.offre)
    }

    @Test fun threeWrongCodesCloseTheOfferFoundThroughTheGateway() {
        offrir("1111")
        val offre = serveur.offre!!
        serveur.demarrer()
        // repli sans mDNS : la passerelle du Wi-Fi (ici, cette machine)
        passerelleLocale(ctx)
        var source: Transfert.Source? = null
        repeat(50) { if (source == null) { source = recherche.sources().firstOrNull(); Thread.sleep(100) } }
        val recu = File(ctx.cacheDir, "recu.zip")
        // Each attempt is cast to CodeFaux, so any other result fails the test with a cast
        // exception.
        val essais = List(3) { Transfert.recevoir(source!!, "2222", recu) { _, _ -> } as Transfert.Resultat.CodeFaux }
        // fenetreFermee turns true only on the third wrong code. Two misses leave the offer open;
        // the third closes it.
        assertEquals(listOf(false, false, true), essais.map { it.fenetreFermee })
        // The server's own ferme event can arrive after the third reply, hence the wait.
        repeat(50) { if (evenements.lastOrNull() != "ferme") Thread.sleep(100) }
        assertEquals("ferme", evenements.last())
        // Once the offer is closed, even the right code gives Echec rather than CodeFaux.
        assertTrue(Transfert.recevoir(source!!, "1111", recu) { _, _ -> } is Transfert.Resultat.Echec)
        // A request in flight, which took the offer before the third wrong code closed it, is refused even with the right code.
        serveur.offre = offre
        assertTrue(Transfert.recevoir(source!!, "1111", recu) { _, _ -> } is Transfert.Resultat.CodeFaux)
    }
}
