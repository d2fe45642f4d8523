/*
 * Launches MainActivity under Robolectric with the file camera installed, waits until it has an
 * active book, then prints every text of the first screen and saves the window's drawing as a PNG.
 * The compose rule is empty, so it attaches to whatever activity the scenario starts. After the
 * test, the database is closed and Reglages' field p is reset.
 */
package org.belvinex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.belvinex.camera.FileCamera
import org.belvinex.db.AppDatabase
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Start command (README): `mvn -B test -Dtest=Demarrage` starts MainActivity in Robolectric with
 * the stand-ins of stubs/, prints the texts of the first screen and writes the activity's window
 * (the home screen) to target/accueil.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrage {
    @get:Rule val regle = createEmptyComposeRule()

    @After fun fermer() {
        AppDatabase.fermer()
        // Reglages' field p is private, so reflection is needed to set it back to null.
        Reglages::class.java.getDeclaredField("p").let { it.isAccessible = true; it.set(null, null) }
    }

    @Test fun demarrer() {
        FileCamera.install(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            regle.waitUntil(10_000) { var pret = false; scenario.onActivity { pret = it.activeBook != null }; pret }
            regle.waitForIdle()
            // The unmerged tree lists the texts merged into a parent node separately. Each Text
            // value is a list, hence flatMap.
            val textes = regle.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            println("=== Premier écran de BelviNex Lite ===")
            textes.forEach(::println)
            scenario.onActivity { a ->
                val vue = a.window.decorView
                val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
                // Under NATIVE graphics mode, draw renders real pixels into the bitmap, which is
                // sized to the decor view.
                vue.draw(Canvas(image))
                val png = File("target/accueil.png")
                png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Image : ${png.absolutePath} (${vue.width}x${vue.height})")
            }
            // The activity is moved to DESTROYED before use closes the scenario.
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED)
        }
    }
}
