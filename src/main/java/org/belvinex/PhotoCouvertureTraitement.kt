/*
 * Turns a captured photo into a book cover off the main thread by cutting out the cover, reading
 * its title and saving the image to a file. The result is kept only if the cover screen still
 * shows the same book. On success the stored cover path is replaced, the old file is deleted, the
 * list is refreshed and the screen moves to the title step with a spoken prompt. On failure the
 * user is asked to retake the photo.
 */
package org.belvinex

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belvinex.ocr.Couverture

internal class PhotoCouvertureTraitement(
    private val activity: MainActivity,
    private val ecran: MainActivity.CouvertureEcran,
    private val photo: Bitmap
) {
    suspend operator fun invoke() {
        val resultat = withContext(Dispatchers.Default) {
            try {
                // A null cutout ends the block with null, which leads to the same "book not found"
                // message as a thrown error.
                val detouree = Couverture.detourer(photo) ?: return@withContext null
                val titre = Couverture.lireTitre(detouree)
                val fichier = Couverture.enregistrer(activity, ecran.livreId, detouree)
                detouree.recycle()
                fichier to titre
            } catch (e: Throwable) {
                Log.e("Couverture", "traitement", e)
                null
            } finally {
                // The input photo is recycled on every exit, so it must not be used after this
                // block.
                photo.recycle()
            }
        }
        val courant = activity.couvertureEcran
        // If the screen was closed or now shows another book, the newly saved file is deleted and
        // nothing is recorded.
        if (courant == null || courant.livreId != ecran.livreId) {
            resultat?.first?.let { Couverture.supprimer(it) }
            return
        }
        if (resultat == null) {
            activity.retourPriseCouverture(
                ecran.livreId,
                "Livre non trouvé sur la photo. Posez-le bien au milieu, sur un fond uni, " +
                    "sans le toucher, et reprenez la photo."
            )
            return
        }
        val (fichier, titreLu) = resultat
        // The old path is read before the update so that the old file can be removed afterwards.
        val ancienne = withContext(Dispatchers.IO) {
            val livre = activity.db.libraryDao().getBookById(ecran.livreId)
            val ancien = livre?.couverturePath
            activity.db.libraryDao().majCouverture(ecran.livreId, fichier)
            ancien
        }
        // This is skipped when the path is unchanged, since deleting it would remove the new
        // cover.
        if (ancienne != null && ancienne != fichier) Couverture.supprimer(ancienne)
        activity.rafraichirLivres()
        val message = if (titreLu != null) {
            "Couverture enregistrée. Titre lu : « $titreLu »."
        } else {
            "Couverture enregistrée. Aucun titre lu sur la couverture."
        }
        // The read title and the file are passed to the TITRE step so the user can choose whether
        // to adopt the read title.
        activity.couvertureEcran = MainActivity.CouvertureEcran(
            ecran.livreId,
            MainActivity.EtapeCouverture.TITRE,
            message,
            titreLu,
            fichier
        )
        activity.ttsManager?.speak(
            if (titreLu != null) {
                "$message Adopter ce titre, ou garder « " +
                    "${activity.titreDuLivre(ecran.livreId)} » ?"
            } else {
                "$message Le titre « ${activity.titreDuLivre(ecran.livreId)} » " +
                    "est conservé, sauf si vous le modifiez."
            }
        )
    }
}
