/*
 * Draws a full-screen phone remote for the TV: a header, an optional swipe pad and a grid of
 * buttons built from the menu that MenusTele.pour returns for the current context, with a fixed
 * volume row always added last. Every grid press goes through action, which handles "local-…"
 * actions on the phone by toggling the settings flag or opening the book list, and passes any
 * other action string to envoyer. Two remembered flags, reglages and livresOuverts, hold all the
 * screen's own state: the first is fed back into MenusTele.pour, and the second shows
 * ListeLivresTele. Swipes on ZoneDefilement become direction strings sent with a long-press
 * haptic.
 */
package org.belvinex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Télécommande du téléviseur affichée sur le téléphone.
 *
 * La logique des menus est dans [MenusTele] ; ce fichier n'en fait que
 * l'affichage. Les actions partent par [envoyer] ; [onFermer] revient à
 * l'écran du téléphone.
 */
@Composable
fun TelecommandeTele(
    ctx: String,
    info: String,
    enCours: Boolean,
    livres: List<MenusTele.Livre>,
    envoyer: (String) -> Unit,
    onFermer: () -> Unit,
) {
    // The system back gesture leaves the remote the same way as the header button.
    BackHandler { onFermer() }
    val haptique = LocalHapticFeedback.current
    // Passed to MenusTele.pour on every recomposition; it is set by the local-reglages and
    // local-lecture buttons and cleared by the yellow key.
    var reglages by remember { mutableStateOf(false) }
    var livresOuverts by remember { mutableStateOf(false) }
    // Hors lecture, le menu des réglages se referme.
    LaunchedEffect(ctx) {
        // Keyed on ctx, so this runs only when the context changes; leaving "lecture" or
        // "lecture-voix" for any other context clears reglages, so it is false when reading
        // resumes.
        if (ctx != "lecture" && ctx != "lecture-voix") reglages = false
    }
    // Rebuilt on each recomposition from the current arguments; a null result means no menu is
    // known yet.
    val menu = MenusTele.pour(ctx, info, enCours, reglages, livres)

    Column(
        Modifier.fillMaxSize().background(Color.Black)
            // Absorbe les appuis hors des boutons.
            .clickable(enabled = true) { }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Titre du menu courant et bouton de retour à l'écran du téléphone.
        Row(
            Modifier.fillMaxWidth().height(52.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title column all the width the fixed-size button does not use,
            // pushing that button to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    menu?.titre ?: "TV",
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // orEmpty turns both a null menu and a null info into an empty string, so no
                // subtitle line is drawn.
                val detail = menu?.info.orEmpty()
                if (detail.isNotBlank()) {
                    Text(
                        detail, color = Color(0xFFD6D6D6), fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Box(
                Modifier.height(44.dp)
                    .background(Color(0xFF161616), RoundedCornerShape(12.dp))
                    .border(2.dp, Color(0xFF3A3A3A), RoundedCornerShape(12.dp))
                    .clickable { onFermer() }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("ÉCRAN DU TÉLÉPHONE", color = Color.White, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold)
            }
        }

        // return@Column leaves only this column's content lambda, so the book list below can still
        // open while the waiting message shows.
        if (menu == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("En attente du téléviseur…", color = Color(0xFFD6D6D6), fontSize = 22.sp)
            }
            return@Column
        }

        // The "zone-defilement" entry is not a key: the first one found becomes the swipe pad, and
        // every entry with that action is left out of the grid.
        val zoneDefil = menu.boutons.firstOrNull { it.action == "zone-defilement" }
        val boutons = menu.boutons.filter { it.action != "zone-defilement" }
        // Les touches de volume forment toujours la dernière ligne.
        val volume = listOf(
            MenusTele.Bouton("VOLUME −", "volume-", repete = true),
            MenusTele.Bouton("VOLUME +", "volume+", repete = true),
        )
        // With the pad present the width splits 1.2 to 1, about 55% for the pad after spacing;
        // without it, the grid takes the whole row.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Zone de défilement, un peu plus large que la colonne de boutons.
            if (zoneDefil != null) {
                ZoneDefilement(
                    libelle = zoneDefil.libelle,
                    modifier = Modifier.weight(1.2f).fillMaxHeight(),
                    envoi = { texte, long ->
                        if (long) haptique.performHapticFeedback(HapticFeedbackType.LongPress)
                        envoyer(texte)
                    },
                )
            }
            // Grille de boutons : hauteur de ligne selon le poids, largeur selon la largeur.
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Appending volume here keeps the same list object, which the identity check
                // further down relies on.
                val lignes = MenusTele.lignes(menu, boutons) + listOf(volume)
                // The font shrinks as rows grow, counting the volume row: 3 menu rows give 4 rows
                // and 24 sp, 5 give 6 rows and 20 sp, 6 or more give 17 sp.
                val taille = when {
                    lignes.size <= 4 -> 24.sp
                    lignes.size <= 6 -> 20.sp
                    else -> 17.sp
                }
                for (ligne in lignes) {
                    // Each row's height weight is its tallest button's poids; rows whose largest
                    // poids are 2, 1 and 1 get half, a quarter and a quarter of the height left
                    // after spacing.
                    val hauteur = ligne.maxOf { it.poids }
                    Row(
                        Modifier.fillMaxWidth().weight(hauteur),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Within a row, each key's width is its largeur weight relative to the
                        // others in that row.
                        for (b in ligne) {
                            // Les touches de volume sont écrites plus petit.
                            val facteur = if (ligne === volume) 0.7f else 1f
                            // The lambda is recreated on each recomposition; ToucheTele reads it
                            // through rememberUpdatedState so a running gesture calls the newest
                            // one.
                            ToucheTele(
                                b, taille,
                                Modifier.weight(b.largeur).fillMaxHeight(),
                                facteur = facteur,
                                onAction = { action(haptique, envoyer, { livresOuverts = true }, { reglages = it }, b) },
                            )
                        }
                    }
                }
            }
        }
    }

    // Liste des livres, ouverte par le bouton « livres ».
    if (livresOuverts) {
        // The selected id is the integer before the first '|' of info: "12|…" gives 12, "7" with
        // no '|' gives 7, and anything non-numeric gives null, which frames no book.
        val bookId = info.substringBefore('|').toIntOrNull()
        // Choosing a book closes the list first, then sends "livre-choisi_" followed by the book's
        // id.
        ListeLivresTele(
            livres = livres,
            selection = bookId,
            onLivre = { livre ->
                livresOuverts = false
                envoyer("livre-choisi_${livre.id}")
            },
            onFermer = { livresOuverts = false },
        )
    }
}

/** Les actions « local-… » restent sur le téléphone ; les autres partent vers
 *  le téléviseur, la touche jaune refermant aussi les réglages. */
private fun action(
    haptique: HapticFeedback,
    envoyer: (String) -> Unit,
    livresOuverts: () -> Unit,
    reglages: (Boolean) -> Unit,
    b: MenusTele.Bouton,
) {
    // Every grid press vibrates, including the local actions that send nothing.
    haptique.performHapticFeedback(HapticFeedbackType.LongPress)
    when (b.action) {
        "local-lecture" -> reglages(false)
        "local-reglages" -> reglages(true)
        "local-rien" -> Unit
        // Ouvre la liste des livres.
        "local-livres" -> livresOuverts()
        else -> {
            // The yellow key also closes the settings menu on the phone, and is still sent to the
            // TV afterwards.
            if (b.action == "touche-PROG_YELLOW") reglages(false)
            envoyer(b.action)
        }
    }
}

/**
 * One grid key: lit white while held, firing its action on release, or handing repeat keys to
 * toucheTeleGesture.
 */
@Composable
private fun ToucheTele(
    b: MenusTele.Bouton,
    taille: TextUnit,
    modifier: Modifier,
    facteur: Float = 1f,
    onAction: (MenusTele.Bouton) -> Unit,
) {
    // The state object itself is kept so it can be handed to toucheTeleGesture, which updates the
    // same pressed flag for repeat keys.
    val appuyeEtat = remember { mutableStateOf(false) }
    var appuye by appuyeEtat
    // La touche s'éclaire tant qu'elle est enfoncée ; l'action part au relâchement, sauf pour une
    // touche répétée : à l'appui, puis tant qu'elle reste enfoncée (toucheTeleGesture).
    val coroutineScope = rememberCoroutineScope()
    // Kept as a State so toucheTeleGesture and the launched action both reach the latest onAction,
    // not the one captured when the gesture started.
    val onActionEtat = rememberUpdatedState(onAction)
    val onActionCourant by onActionEtat
    // Text turns black on the white pressed background and on yellow keys, where white text would
    // stand out less.
    val noir = appuye || b.couleur == MenusTele.JAUNE
    Box(
        modifier
            .background(if (appuye) Color.White else b.couleur, RoundedCornerShape(16.dp))
            .border(BorderStroke(2.dp, if (appuye) Color.White else Color(0xFF6E6E6E)), RoundedCornerShape(16.dp))
            .pointerInput(b) {
                awaitEachGesture {
                    // Repeat keys skip the tap handling below entirely; the whole gesture is run
                    // by toucheTeleGesture.
                    if (b.repete) return@awaitEachGesture toucheTeleGesture(b, coroutineScope, appuyeEtat, onActionEtat)
                    // The down is consumed so other pointer handlers treat it as already taken.
                    awaitFirstDown().consume()
                    appuye = true
                    // Returns null when the press is cancelled or the finger slides off the key,
                    // so dragging away releases without firing.
                    val haut = waitForUpOrCancellation()
                    appuye = false
                    if (haut != null) {
                        haut.consume()
                        // The action is launched in the composition's scope rather than run inside
                        // the pointer-input block, and onActionCourant resolves to the latest
                        // lambda at that moment.
                        coroutineScope.launch { onActionCourant(b) }
                    }
                }
            }
            .padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            b.libelle,
            color = if (noir) Color.Black else Color.White,
            fontSize = taille * facteur,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Zone de défilement : le sens du glissement du doigt choisit la flèche
 *  envoyée au téléviseur. */
@Composable
private fun ZoneDefilement(
    libelle: String,
    modifier: Modifier,
    envoi: (String, Boolean) -> Unit,
) {
    // Only tints the pad while a finger is down; it has no effect on which direction is sent.
    var appuye by remember { mutableStateOf(false) }
    val surEnvoi by rememberUpdatedState(envoi)
    val coroutineScope = rememberCoroutineScope()
    Box(
        modifier
            .background(
                if (appuye) Color(0xFF263238) else Color(0xFF121212),
                RoundedCornerShape(18.dp),
            )
            .border(3.dp, Color(0xFF4DD0E1), RoundedCornerShape(18.dp))
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    appuye = true
                    var fin = down.position
                    do {
                        // Only the first finger is followed, by id; if it vanishes from an event
                        // the loop stops and the last known position is used.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        fin = change.position
                        change.consume()
                    } while (change.pressed)
                    appuye = false
                    // Only the start and end points count, so the path taken between them does not
                    // matter.
                    val dx = fin.x - down.position.x
                    val dy = fin.y - down.position.y
                    val seuil = viewConfiguration.touchSlop
                    // With a touchSlop of 8 px: dx −40, dy 10 gives "defiler-gauche"; dx 5, dy 30
                    // gives "defiler-bas"; dx 3, dy 4 is a tap and sends nothing. Equal moves
                    // count as horizontal, and mostly upward moves send nothing.
                    val sens = when {
                        abs(dx) < seuil && abs(dy) < seuil -> null
                        abs(dx) >= abs(dy) -> if (dx < 0) "defiler-gauche" else "defiler-droite"
                        dy > 0 -> "defiler-bas"
                        else -> null
                    }
                    // The flag is true, so the caller plays a long-press haptic before sending the
                    // direction.
                    if (sens != null) coroutineScope.launch { surEnvoi(sens, true) }
                }
            },
    ) {
        Text(
            libelle,
            Modifier.align(Alignment.TopCenter).padding(10.dp),
            color = Color(0xFFB0BEC5), fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
        // The three arrows mirror the three directions the pad can send.
        Text("←", Modifier.align(Alignment.CenterStart).padding(12.dp), color = Color(0xFFB0BEC5), fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Text("↓", Modifier.align(Alignment.Center), color = Color(0xFFB0BEC5), fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Text("→", Modifier.align(Alignment.CenterEnd).padding(12.dp), color = Color(0xFFB0BEC5), fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

/** Liste des livres en pleine page : le livre en cours est encadré de blanc,
 *  « ANNULER » en bas referme la liste. */
@Composable
private fun ListeLivresTele(
    livres: List<MenusTele.Livre>,
    selection: Int?,
    onLivre: (MenusTele.Livre) -> Unit,
    onFermer: () -> Unit,
) {
    // Composed after the remote's own handler, this one takes priority, so back closes only the
    // list and the remote stays open.
    BackHandler { onFermer() }
    Column(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable(enabled = true) { }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "CHOISIR UN LIVRE", Modifier.fillMaxWidth(),
            color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Weight 1 gives the list the space between the title and the cancel button; it scrolls
        // when the books do not fit.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (livre in livres) {
                // An entry is framed thicker and lighter only when its id equals selection; a null
                // selection frames none.
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 72.dp)
                        .background(MenusTele.BLANC, RoundedCornerShape(16.dp))
                        .border(
                            if (livre.id == selection) 5.dp else 2.dp,
                            if (livre.id == selection) Color.White else Color(0xFF6E6E6E),
                            RoundedCornerShape(16.dp),
                        )
                        .clickable { onLivre(livre) }
                        .padding(14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The label text comes from MenusTele.libelleLivre rather than from a field
                    // read here.
                    Text(MenusTele.libelleLivre(livre), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Kept outside the scrolling column, so the cancel button stays at the bottom however long
        // the list is.
        Box(
            Modifier.fillMaxWidth().height(64.dp)
                .background(MenusTele.ROUGE, RoundedCornerShape(16.dp))
                .clickable { onFermer() },
            contentAlignment = Alignment.Center,
        ) {
            Text("ANNULER", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}
