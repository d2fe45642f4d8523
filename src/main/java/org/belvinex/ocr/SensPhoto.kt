package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import org.belvinex.Reglages

/**
 * Contrôle d'orientation des photos à partir de l'angle des lignes
 * de texte reconnues.
 *
 * Le contrôle n'a lieu que tant que le sens n'est pas confirmé dans
 * les réglages. Une photo à l'envers est retournée de 180° et le
 * retournement est appris ; une photo à l'endroit incrémente le
 * compteur de vérifications.
 */
object SensPhoto {
  private const val TAG = "SensPhoto"

  /**
   * Retourne la version de la photo au bon sens (la même si elle est
   * déjà droite, si le sens est déjà confirmé ou si le test est indécis).
   */
  fun verifier(
    context: Context,
    bitmap: Bitmap,
    recognizer: TextRecognizer
  ): Bitmap {
    Reglages.init(context)
    if (Reglages.sensPhotoConfirme) return bitmap

    // Réduction à 1280 px de large au plus pour la lecture de contrôle.
    val facteur = 1280f / bitmap.width
    val reduite: Bitmap
    // Images wider than 1280 px are scaled down for this check only. For example, 4000×3000 is
    // read at 1280×960 (facteur 0.32). Narrower images are read at full size.
    if (facteur < 1f) {
      reduite = Bitmap.createScaledBitmap(
        bitmap, 1280, (bitmap.height * facteur).toInt(), true
      )
    } else {
      reduite = bitmap
    }

    // Angles absolus des lignes d'au moins 8 caractères, ramenés dans [0, 180].
    val angles = try {
      val texte = Tasks.await(recognizer.process(InputImage.fromBitmap(reduite, 0)))
      texte.textBlocks.flatMap { bloc -> bloc.lines }
        .filter { ligne -> ligne.text.length >= 8 }
        .map { ligne ->
          var angle = ligne.angle % 360f
          if (angle > 180f) angle -= 360f
          if (angle < -180f) angle += 360f
          kotlin.math.abs(angle)
        }
    } catch (e: Exception) {
      Log.w(TAG, "lecture de contrôle impossible : ${e.message}")
      emptyList()
    } finally {
      // Only the scaled copy is recycled here. The caller's bitmap stays valid because it may be
      // returned.
      if (reduite !== bitmap) reduite.recycle()
    }

    // With fewer than four lines of at least 8 characters, no decision is made and the settings
    // are left unchanged.
    if (angles.size < 4) {
      Log.i(TAG, "sens indécis (${angles.size} lignes)")
      return bitmap
    }
    // This takes the upper median: index 2 for both 4 and 5 angles.
    val mediane = angles.sorted()[angles.size / 2]

    if (mediane > 135f) {
      // À l'envers : retournement appris puis appliqué immédiatement.
      Reglages.retournementPhoto += 180
      Reglages.sensPhotoVerifs = 0
      Log.w(
        TAG,
        "photo À L'ENVERS (angle médian ${mediane.toInt()}°, " +
          "${angles.size} lignes) : retournée, retournement appris " +
          "${Reglages.retournementPhoto}°"
      )
      val largeur = bitmap.width
      val hauteur = bitmap.height
      val matrice = Matrix().apply { postRotate(180f) }
      val retournee = Bitmap.createBitmap(
        bitmap, 0, 0, largeur, hauteur, matrice, true
      )
      // The input bitmap is recycled, so the caller must use only the returned one.
      bitmap.recycle()
      return retournee
    }
    // Medians from 45° to 135° (sideways) change neither counter.
    if (mediane < 45f) {
      Reglages.sensPhotoVerifs += 1
      Log.i(
        TAG,
        "photo à l'endroit (angle médian ${mediane.toInt()}°) : " +
          "${Reglages.sensPhotoVerifs}/2"
      )
    } else {
      Log.i(TAG, "sens indécis (angle médian ${mediane.toInt()}°)")
    }
    return bitmap
  }
}
