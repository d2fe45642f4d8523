package org.belvinex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Recompte Lite sur le dispatcher IO.
suspend fun MainActivity.recompterLiteOnIo() {
        // Suspends the caller until the recount ends, then resumes on its original dispatcher.
        withContext(Dispatchers.IO) { recompterLite() }
    }
