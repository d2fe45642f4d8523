/*
 * Checks that saveCroppedIllustration writes a crop beside a page image whose extension is in
 * mixed case. The crop takes the page file's base name plus _ILLUSTRATION.webp. The page file
 * itself is left untouched.
 */
package org.belvinex.ocr

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IllustrationManagerTest {
    // A page image whose extension is in mixed case keeps its file: the crop goes beside it.
    @Test fun aCropIsSavedBesideItsPageImage() {
        // The page file holds plain text rather than an image, so the final readText check shows
        // it was not rewritten.
        val page = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "PAGE_3_GAUCHE.Jpg").apply { writeText("page") }
        val chemin = IllustrationManager.saveCroppedIllustration(page.path, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        // PAGE_3_GAUCHE.Jpg gives PAGE_3_GAUCHE_ILLUSTRATION.webp in the same folder.
        assertEquals(File(page.parent, "PAGE_3_GAUCHE_ILLUSTRATION.webp").path, chemin)
        assertEquals("page", page.readText())
    }
}
