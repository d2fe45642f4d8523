/*
 * Holds fixed Compose label bodies, each a single Material3 Text call with its own string, size,
 * weight, colour or alignment. Every entry is an immutable val created once with the object and
 * handed out as the same lambda instance on each use. Entries come in two shapes: those with a
 * RowScope receiver fit row-content slots, and plain no-argument ones fit slots typed @Composable
 * () -> Unit. No state is shared and no call order is needed, but each lambda must run inside a
 * composition like any composable.
 */
package org.belvinex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Shared composable label contents used by the buttons and dialogs of MainActivity.
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * The RowScope receiver restricts where this can run, such as a Material3 Button content slot,
     * but the body never uses the receiver. Many entries below repeat this bold 17.sp style, and
     * each val is a separate instance, so restyling one changes no other.
     */
    val `lambda$2027086616`: @Composable RowScope.() -> Unit = {
        Text(text = "TERMINER", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$414009088`: @Composable () -> Unit = {
        Text(text = "Premi\u00e8re page")
    }
    val `lambda$_2090230537`: @Composable () -> Unit = {
        Text(text = "Derni\u00e8re (facultatif)")
    }
    /**
     * TextAlign.Center only shows when the text is wider than one line or is given more width than
     * it needs. In a row the Text sizes to its content, so centring matters here mainly when the
     * label wraps onto two lines.
     */
    val `lambda$_1435012376`: @Composable RowScope.() -> Unit = {
        Text(text = "CAPTURE LIBRE", fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
    val `lambda$_1350978159`: @Composable RowScope.() -> Unit = {
        Text(text = "EFFACER", fontSize = 16.sp, textAlign = TextAlign.Center)
    }
    val `lambda$_205204284`: @Composable RowScope.() -> Unit = {
        Text(text = "ANNULER", fontSize = 16.sp)
    }
    /**
     * With no fontSize or fontWeight, the Text takes its size and weight from the ambient
     * LocalTextStyle. Inside a Material3 Button that style comes from the button, so this label
     * looks smaller than the 17.sp entries.
     */
    val `lambda$_579966021`: @Composable RowScope.() -> Unit = {
        Text(text = "PLUS TARD")
    }
    val `lambda$_371000582`: @Composable RowScope.() -> Unit = {
        Text(text = "ENREGISTRER", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * This label has the same text and style as the ANNULER entry two below, yet they are distinct
     * vals. Callers pick one by name, so editing one leaves the other unchanged.
     */
    val `lambda$_1401773711`: @Composable RowScope.() -> Unit = {
        Text(text = "ANNULER", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_447282770`: @Composable RowScope.() -> Unit = {
        Text(text = "RESTAURER", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_675506075`: @Composable RowScope.() -> Unit = {
        Text(text = "ANNULER", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$1213800068`: @Composable RowScope.() -> Unit = {
        Text(text = "RECEVOIR", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$1471307259`: @Composable RowScope.() -> Unit = {
        Text(text = "NON, MERCI", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * This is styled differently from the plain OK near the end of the object, so changing one
     * does not change the other.
     */
    val `lambda$2061866222`: @Composable RowScope.() -> Unit = {
        Text(text = "OK", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$1535727786`: @Composable RowScope.() -> Unit = {
        Text(text = "RECADRER", fontWeight = FontWeight.Bold)
    }
    val `lambda$_1789299117`: @Composable RowScope.() -> Unit = {
        Text(text = "IGNORER")
    }
    val `lambda$_786942115`: @Composable RowScope.() -> Unit = {
        Text(text = "CLICHÉS DU LIVRE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_635204918`: @Composable RowScope.() -> Unit = {
        Text(text = "CRÉER UN NOUVEAU LIVRE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_1906855295`: @Composable RowScope.() -> Unit = {
        Text(text = "CHOISIR UN LIVRE", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$1980088386`: @Composable RowScope.() -> Unit = {
        Text(text = "FERMER")
    }
    val `lambda$483915831`: @Composable RowScope.() -> Unit = {
        Text(text = "CRÉER ET CAPTURER", fontWeight = FontWeight.Bold)
    }
    val `lambda$1503177070`: @Composable RowScope.() -> Unit = {
        Text(text = "ANNULER")
    }
    val `lambda$1134149394`: @Composable RowScope.() -> Unit = {
        Text(text = "ANNULER", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$2071899136`: @Composable RowScope.() -> Unit = {
        Text(text = "ADOPTER CE TITRE", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_1283560568`: @Composable RowScope.() -> Unit = {
        Text(text = "REPRENDRE LA PHOTO", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$1064047813`: @Composable RowScope.() -> Unit = {
        Text(text = "ENREGISTRER QUAND MÊME", fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
    val `lambda$1960063850`: @Composable RowScope.() -> Unit = {
        Text(text = "ANNULER", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * Color(Long) reads its argument as packed ARGB bits with alpha in the top byte. Passing an
     * Int literal instead would pick a different Color overload.
     */
    val `lambda$738410777`: @Composable () -> Unit = {
        Text(text = "Pages manquantes détectées", fontSize = 14.sp, color = Color(4294929664L), fontWeight = FontWeight.Bold)
    }
    val `lambda$_523339003`: @Composable RowScope.() -> Unit = {
        Text(text = "Confirmer")
    }
    val `lambda$_1561923577`: @Composable RowScope.() -> Unit = {
        Text(text = "Plus tard")
    }
    val `lambda$946411141`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    /**
     * Color.Red overrides the inherited content colour, so this warning keeps its colour whatever
     * container hosts it.
     */
    val `lambda$_2136515943`: @Composable () -> Unit = {
        Text(text = "QUALITÉ FAIBLE", color = Color.Red, fontWeight = FontWeight.Bold)
    }
    val `lambda$_282021871`: @Composable RowScope.() -> Unit = {
        Text(text = "PHOTO", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_498849181`: @Composable RowScope.() -> Unit = {
        Text(text = "LAMPE", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$836942330`: @Composable RowScope.() -> Unit = {
        Text(text = "MISE AU POINT", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * This glyph renders only if the active font or a system fallback font has it, and the gear
     * symbol further down has the same dependency.
     */
    val `lambda$2033829068`: @Composable RowScope.() -> Unit = {
        Text(text = "◐", fontSize = 18.sp)
    }
    /**
     * At 9.sp these labels stay small, but sp units scale with the user's font-size setting. A
     * longer text such as ACTUALISER CADRE can therefore wrap when the scale is large.
     */
    val `lambda$_885599903`: @Composable RowScope.() -> Unit = {
        Text(text = "TORCHE", fontSize = 9.sp)
    }
    val `lambda$849180393`: @Composable RowScope.() -> Unit = {
        Text(text = "CADRE", fontSize = 9.sp)
    }
    val `lambda$1339296221`: @Composable RowScope.() -> Unit = {
        Text(text = "ACTUALISER CADRE", fontSize = 9.sp)
    }
    /**
     * White is set explicitly rather than inherited from LocalContentColor, so this mark stays
     * white on any background it is placed over.
     */
    val `lambda$1858055239`: @Composable () -> Unit = {
        Text(text = "X", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_1545134846`: @Composable RowScope.() -> Unit = {
        Text(text = "TÉLÉCOMMANDE TV", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$2097966759`: @Composable RowScope.() -> Unit = {
        Text(text = "PARAMÈTRES", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$333763961`: @Composable RowScope.() -> Unit = {
        Text(text = "TEXTE", fontSize = 12.sp)
    }
    val `lambda$1259881982`: @Composable RowScope.() -> Unit = {
        Text(text = "RÉGLAGES", fontSize = 12.sp)
    }
    /**
     * The text and style are identical to the TEXTE entry just above, but this is a separate
     * instance.
     */
    val `lambda$1670426288`: @Composable RowScope.() -> Unit = {
        Text(text = "TEXTE", fontSize = 12.sp)
    }
    val `lambda$_1145760427`: @Composable RowScope.() -> Unit = {
        Text(text = "VERIFY", fontSize = 12.sp)
    }
    /**
     * The character is the Unicode minus sign, which is wider than a hyphen and pairs visually
     * with the plus entry that follows.
     */
    val `lambda$881025631`: @Composable () -> Unit = {
        Text(text = "−", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_1434650040`: @Composable () -> Unit = {
        Text(text = "+", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$_401893249`: @Composable RowScope.() -> Unit = {
        Text(text = "CAPTURE", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    val `lambda$1055911016`: @Composable RowScope.() -> Unit = {
        Text(text = "FERMER")
    }
    /**
     * This matches the TORCHE entry further down in text and size, and its 12.sp is larger than
     * the 9.sp TORCHE label above.
     */
    val `lambda$1902687935`: @Composable RowScope.() -> Unit = {
        Text(text = "TORCHE", fontSize = 12.sp)
    }
    val `lambda$_526365087`: @Composable RowScope.() -> Unit = {
        Text(text = "FERMER")
    }
    val `lambda$_1353996899`: @Composable RowScope.() -> Unit = {
        Text(text = "⚙", fontSize = 20.sp)
    }
    val `lambda$835365126`: @Composable RowScope.() -> Unit = {
        Text(text = "TORCHE", fontSize = 12.sp)
    }
    /**
     * Only the weight is set here, so the size still comes from the surrounding text style, as
     * with the other unsized labels.
     */
    val `lambda$_1036496603`: @Composable RowScope.() -> Unit = {
        Text(text = "QUITTER", fontWeight = FontWeight.Bold)
    }
}
