// Stand-in (stubs/, test and run class path only) for ML Kit's TextRecognizer interface, with the
// two members the app calls; the real one extends interfaces tied to the native recognizer.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

interface TextRecognizer : java.io.Closeable {
    fun process(image: InputImage): Task<Text>
    override fun close()
}
