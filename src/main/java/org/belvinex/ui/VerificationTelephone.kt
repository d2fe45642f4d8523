/*
 * Runs a set of phone checks (camera, photo orientation setting, memory, on-device text
 * recognition, French speech synthesis, Wi-Fi and wireless display) and shows them in a
 * full-screen dialog. verifierTelephone builds one Controle per check, each holding a name, a
 * state (BON, ATTENTION or INFO) and a detail text, and it calls the two private helpers for the
 * recognition and voice tests. The composable starts that work in a LaunchedEffect keyed on a
 * retry counter. It stores the resulting list in state, speaks a summary through dire and draws
 * one row per result. texteBilan turns the same list into plain text for the email report.
 */
package org.belvinex.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.speech.tts.TextToSpeech
import android.text.StaticLayout
import android.text.TextPaint

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.net.Inet4Address
import java.util.Locale

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.belvinex.Reglages
import org.belvinex.display.VoixInstallation

/**
 * Runs on the Default dispatcher and fills the list in a fixed order: phone, camera (one or two
 * rows), photo orientation, memory, text recognition, voice, Wi-Fi (no row if that block throws)
 * and wireless display.
 */
suspend fun verifierTelephone(context: Context): List<Controle> = withContext(Dispatchers.Default) {
    // Must run before any Reglages field below is read.
    Reglages.init(context)
    val out = ArrayList<Controle>()

    // Le téléphone lui-même.
    out.add(Controle("Téléphone", EtatControle.INFO,
        "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"))

    // Appareil photo arrière : résolution, mise au point automatique et lampe.
    try {
        val cam = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Takes the first camera id whose lens faces back, so any further back cameras are
        // ignored.
        val idArriere = cam.cameraIdList.firstOrNull { id ->
            cam.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        }
        if (idArriere == null) {
            out.add(Controle("Appareil photo", EtatControle.ATTENTION, "aucun appareil photo arrière"))
        } else {
            val carac = cam.getCameraCharacteristics(idArriere)
            val taille = carac.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
            // Divides the pixel count by one million; a 4000 × 3000 array gives 12.0, shown as "12
            // millions de points". A missing size gives 0, which leads to ATTENTION.
            val mpix = taille?.let { it.width * it.height / 1_000_000f } ?: 0f
            // Autofocus counts as present when any advertised AF mode is not OFF; a null mode list
            // counts as false.
            val aiguillage = carac.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                ?.any { it != CameraCharacteristics.CONTROL_AF_MODE_OFF } == true
            val lampe = carac.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            // BON needs both at least 8 megapixels and autofocus, so a 12 MP fixed-focus camera is
            // still ATTENTION.
            out.add(Controle(
                "Appareil photo",
                if (mpix >= 8f && aiguillage) EtatControle.BON else EtatControle.ATTENTION,
                String.format("%.0f millions de points", mpix) +
                    if (aiguillage) ", mise au point automatique" else ", MISE AU POINT FIXE (pages floues)"))
            out.add(Controle(
                "Lampe du téléphone",
                if (lampe) EtatControle.BON else EtatControle.INFO,
                if (lampe) "présente" else "absente : une lampe externe est nécessaire"))
        }
    } catch (e: Exception) {
        // Any failure while querying the camera produces this single row and no lamp row.
        out.add(Controle("Appareil photo", EtatControle.ATTENTION, "illisible : ${e.message}"))
    }

    // Sens des photos : état de la vérification enregistrée dans les réglages.
    out.add(when {
        // A confirmed orientation takes precedence even when formatPhoto is empty; the rotation
        // note appears for any non-zero retournementPhoto.
        Reglages.sensPhotoConfirme -> {
            val rota = if (Reglages.retournementPhoto != 0) " (photos retournées sur ce téléphone)" else ""
            // An empty format adds no suffix; otherwise " · " and the format are appended.
            val fmt = Reglages.formatPhoto.ifEmpty { null }?.let { " · $it" } ?: ""
            Controle("Sens des photos", EtatControle.BON, "vérifié$rota$fmt")
        }
        // Format déjà relevé, vérification pas encore terminée.
        Reglages.formatPhoto.isNotEmpty() ->
            Controle("Sens des photos", EtatControle.INFO,
                "en cours de vérification (${Reglages.sensPhotoVerifs}/2 pages) · ${Reglages.formatPhoto}")
        else -> Controle("Sens des photos", EtatControle.INFO,
            "sera vérifié aux deux premières pages photographiées")
    })

    // Mémoire totale, en Go.
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mi)
    // Converts bytes to GiB; a totalMem of 3,000,000,000 gives about 2.79, printed as "2.8 Go" but
    // still below the 2.8 threshold, so the row is ATTENTION with the slowness note.
    val go = mi.totalMem / (1024f * 1024f * 1024f)
    out.add(Controle(
        "Mémoire", if (go >= 2.8f) EtatControle.BON else EtatControle.ATTENTION,
        String.format("%.1f Go", go) +
            if (go < 2.8f) " : risque de lenteur" else ""))

    // Reconnaissance du texte : une vraie lecture.
    out.add(lecturePageTest())

    // Voix française (synthèse vocale).
    out.add(voixFrancaise(context))

    // Wi-Fi : requis pour afficher sur la TV.
    try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val actif = cm.activeNetwork
        val caps = actif?.let { cm.getNetworkCapabilities(it) }
        // True only when an active network exists and has the Wi-Fi transport; without one the row
        // is INFO, not ATTENTION.
        val wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // Première adresse IPv4 du réseau actif.
        val adresse = actif?.let { cm.getLinkProperties(it) }?.linkAddresses
            ?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress
        // The address suffix is added only when an IPv4 link address was found.
        out.add(Controle("Wi-Fi",
            if (wifi) EtatControle.BON else EtatControle.INFO,
            if (wifi) "relié" + (adresse?.let { ", adresse $it" } ?: "")
            else "non relié : le téléviseur ne pourra joindre le téléphone (ou partage de connexion)"))
    } catch (_: Exception) {
    }

    // Écran sans fil : premier écran de présentation relié.
    val ecrans = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
        .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
    // Only presentation-category displays count, and the first one supplies the name shown.
    val tv = ecrans.firstOrNull()
    out.add(if (tv != null) {
        Controle("Écran sans fil", EtatControle.BON, "TV reliée : ${tv.name}")
    } else {
        Controle("Écran sans fil", EtatControle.INFO,
            "dépannage seulement (liaison instable) : « Copie d'écran », « Smart View » ou « Projection sans fil » si le téléphone le propose")
    })
    return@withContext out
}

/** Essaie la synthèse vocale française et compte les voix installées. */
private suspend fun voixFrancaise(context: Context): Controle = withContext(Dispatchers.Main) {
    var tts: TextToSpeech? = null
    // Moteur Google s'il est présent, sinon moteur par défaut.
    val google = VoixInstallation.moteurGoogle(context)
    // null = pas de réponse dans les 6 secondes.
    val ok = withTimeoutOrNull(6_000) {
        // tts is assigned here so it can be shut down afterwards; the isActive check stops a late
        // init callback from resuming a coroutine already cancelled by the timeout.
        suspendCancellableCoroutine<Int> { kont ->
            tts = TextToSpeech(context, { status -> if (kont.isActive) kont.resume(status) },
                    if (google) "com.google.android.tts" else null)
        }
    }
    // The BON label pluralises only above one voice: 1 gives "1 voix française installée" and 2
    // gives "2 voix françaises installées".
    val controle = when {
        ok != TextToSpeech.SUCCESS ->
            Controle("Voix française", EtatControle.ATTENTION, "synthèse vocale indisponible : bouton INSTALLER LA VOIX")
        else -> {
            // Negative results (missing data or unsupported language) lead to the download
            // message; a null engine also counts as unsupported.
            val dispo = tts?.isLanguageAvailable(Locale.FRANCE) ?: TextToSpeech.LANG_NOT_SUPPORTED
            // Voix françaises installées et utilisables sans réseau.
            val voixFr = try {
                // Counts voices whose language is French, that need no network and that are not
                // marked "notInstalled"; an exception from the voice list counts as zero.
                tts?.voices?.count { it.locale.language == "fr" && !it.isNetworkConnectionRequired &&
                        it.features?.contains("notInstalled") != true } ?: 0
            } catch (_: Exception) { 0 }
            when {
                // The order matters: a missing language wins over the engine test, and a
                // non-Google engine is INFO even when French is available.
                dispo < 0 -> Controle("Voix française", EtatControle.ATTENTION,
                    "à télécharger : bouton INSTALLER LA VOIX")
                !google -> Controle("Voix française", EtatControle.INFO,
                    "voix du téléphone ; la voix Google suit mieux les mots : bouton INSTALLER LA VOIX")
                else -> Controle("Voix française", EtatControle.BON,
                    "voix Google, $voixFr voix française${if (voixFr > 1) "s" else ""} installée${if (voixFr > 1) "s" else ""}")
            }
        }
    }
    // Releases the engine on every path before the Controle is returned.
    tts?.shutdown()
    controle
}

/** Lit une page de test dessinée en mémoire : taux de mots reconnus et durée. */
private suspend fun lecturePageTest(): Controle {
    // The test page is a white 1240 × 900 bitmap; the text is black 34 px serif, laid out 1100 px
    // wide (70 px margin on each side) and starting 80 px from the top.
    val w = 1240; val h = 900
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = TextPaint().apply {
        color = android.graphics.Color.BLACK; textSize = 34f; isAntiAlias = true; typeface = Typeface.SERIF
    }
    val texte = "Il était une fois, dans une petite ville au bord de la mer, " +
        "un vieux libraire qui connaissait chaque livre de sa boutique. " +
        "Les enfants venaient l'écouter raconter des histoires de marins, " +
        "de jardins et de voyages lointains, tandis que la pluie tombait doucement sur les toits."
    // StaticLayout wraps the paragraph to that width, so recognition sees several lines as on a
    // printed page.
    val layout = StaticLayout.Builder.obtain(texte, 0, texte.length, paint, w - 140)
        .setAlignment(android.text.Layout.Alignment.ALIGN_NORMAL).build()
    // save and restore keep the translation limited to the layout drawing.
    canvas.save(); canvas.translate(70f, 80f); layout.draw(canvas); canvas.restore()

    var reco: TextRecognizer? = null
    return try {
        // Tasks.await blocks the calling thread; this runs inside verifierTelephone's Default
        // context, off the main thread, where blocking waits are allowed.
        reco = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Un essai écarté sert à chauffer le modèle.
        com.google.android.gms.tasks.Tasks.await(
            reco.process(InputImage.fromBitmap(bmp, 0)))
        // Timing starts after the warm-up, so ms covers only the second recognition.
        val t0 = System.currentTimeMillis()
        val resultat = com.google.android.gms.tasks.Tasks.await(
            reco.process(InputImage.fromBitmap(bmp, 0)))
        val ms = System.currentTimeMillis() - t0
        // Expected words are the letter runs longer than three characters in the lowercased text;
        // the recognised text is split the same way into a set, so an expected word counts if it
        // appears anywhere, and a repeated source word counts each time.
        val attendus = texte.lowercase().split(Regex("[^\\p{L}]+")).filter { it.length > 3 }
        val trouves = resultat.text.lowercase().split(Regex("[^\\p{L}]+")).toSet()
        val ok = attendus.count { it in trouves }
        // Integer percentage: 35 found out of 40 gives 87. coerceAtLeast(1) avoids a division by
        // zero on an empty list. BON needs at least 85 % and under 2,500 ms.
        val pct = 100 * ok / attendus.size.coerceAtLeast(1)
        Controle("Reconnaissance du texte",
            if (pct >= 85 && ms < 2500) EtatControle.BON else EtatControle.ATTENTION,
            "$pct % des mots lus en $ms ms" + if (ms >= 2500) " : téléphone lent" else "")
    } catch (e: Exception) {
        // Any failure while recognising becomes an ATTENTION row carrying the exception message.
        Controle("Reconnaissance du texte", EtatControle.ATTENTION, "impossible : ${e.message}")
    } finally {
        // Runs on both paths; reco stays null if getClient failed.
        reco?.close()
        // The bitmap is recycled only after both recognitions have finished with it.
        bmp.recycle()
    }
}

/**
 * Recipient of the report email built in VerificationTelephone.
 */
private const val CONTACT_BILAN = "contact@assistance.example"

/** Bilan en texte, une ligne par contrôle. */
fun texteBilan(context: Context, l: List<Controle>): String = buildString {
    // The first line names the app and its version, followed by one line per check joined by
    // newlines, with no trailing newline.
    append("Bilan BelviNex ").append(Reglages.versionAppli(context)).append("\n")
    l.joinTo(this, "\n") { c ->
        val sym = when (c.etat) {
            EtatControle.BON -> "OK "
            EtatControle.ATTENTION -> "!! "
            EtatControle.INFO -> "-- "
        }
        sym + c.nom + " : " + c.detail
    }
}

@Composable
fun VerificationTelephone(onFermer: () -> Unit, dire: (String) -> Unit) {
    val context = LocalContext.current
    // null means the checks are running: the dialog shows the progress text and hides the buttons
    // that need results.
    var resultats by remember { mutableStateOf<List<Controle>?>(null) }
    // Incrémenté par le bouton de relance : relance les contrôles.
    var tentatives by remember { mutableIntStateOf(0) }
    // Keyed on tentatives, so each increment cancels any run in progress and starts a new one.
    LaunchedEffect(tentatives) {
        // Reset first so that a retry shows the progress text again.
        resultats = null
        val r = verifierTelephone(context)
        resultats = r
        // Only ATTENTION rows are named in the spoken summary; INFO rows do not count as
        // reservations.
        val reserves = r.filter { it.etat == EtatControle.ATTENTION }
        dire(
            if (reserves.isEmpty()) "Vérification terminée : le téléphone convient."
            else "Vérification terminée. À voir : ${reserves.joinToString(", ") { it.nom }}."
        )
    }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen; dismissing it calls
    // onFermer.
    Dialog(onDismissRequest = onFermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxSize().background(Color.Black).border(2.dp, Color.White).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "VÉRIFICATION DU TÉLÉPHONE",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFEBFF28), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Installation de la voix quand le contrôle de la voix française n'est pas bon.
                if (resultats?.any { it.nom == "Voix française" && it.etat != EtatControle.BON } == true) {
                    // Shown by matching the literal name "Voix française", which must stay
                    // identical to the name voixFrancaise produces.
                    Button(
                        onClick = { VoixInstallation.ouvrir(context) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFF2C200), contentColor = Color.Black),
                        content = { Text("INSTALLER LA VOIX") }
                    )
                }
                // Envoi du bilan par la messagerie du téléphone.
                if (resultats != null) {
                    // The mailto URI carries the encoded subject and body in its query, and the
                    // same values are also set as extras; FLAG_ACTIVITY_NEW_TASK allows starting
                    // from a context that is not an Activity.
                    Button(
                        onClick = {
                            val objet = "Bilan BelviNex — ${Build.MANUFACTURER} ${Build.MODEL}"
                            val corps = texteBilan(context, resultats!!)
                            val mail = Intent(Intent.ACTION_SENDTO,
                                    android.net.Uri.parse("mailto:$CONTACT_BILAN?subject=" +
                                        android.net.Uri.encode(objet) + "&body=" + android.net.Uri.encode(corps)))
                                .putExtra(Intent.EXTRA_SUBJECT, objet)
                                .putExtra(Intent.EXTRA_TEXT, corps)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            try {
                                // If no app handles the intent, the exception is caught and the
                                // user hears that there is no mail app.
                                context.startActivity(mail)
                            } catch (_: Exception) {
                                dire("Aucune messagerie sur ce téléphone.")
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF1565C0), contentColor = Color.White),
                        content = { Text("ENVOYER LE BILAN") }
                    )
                }
                if (resultats != null) {
                    // Incrementing the counter restarts the LaunchedEffect above.
                    Button(
                        onClick = { tentatives++ },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White, contentColor = Color.Black),
                        content = { Text("RELANCER LA VÉRIFICATION") }
                    )
                }
                // Closing stays available even while the checks are running.
                Button(
                    onClick = onFermer,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFD32F2F), contentColor = Color.White),
                    content = { Text("FERMER") }
                )
            }
            // Local copy so the delegated state can be smart-cast to non-null.
            val rs = resultats
            if (rs == null) {
                Text(text = "Vérification en cours…", color = Color.White, fontSize = 22.sp)
            } else {
                // Scrolls because the list can be taller than the screen.
                Column(modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    rs.forEach { c ->
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // Maps each state to a symbol and an ARGB colour: green check, orange
                            // warning and light-blue info.
                            val (sym, couleur) = when (c.etat) {
                                EtatControle.BON -> "✓" to 0xFF4CAF50
                                EtatControle.ATTENTION -> "⚠" to 0xFFFF9800
                                EtatControle.INFO -> "ℹ" to 0xFF90CAF9
                            }
                            // The fixed 40 dp width keeps the names aligned whatever the symbol's
                            // width.
                            Text(text = sym, modifier = Modifier.width(40.dp),
                                color = Color(couleur), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Text(text = c.nom, color = Color.White, fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold)
                                Text(text = c.detail, color = Color(0xFFD6D6D6), fontSize = 16.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
