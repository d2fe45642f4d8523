/*
 * Runs Lite.recompter with the application context, on the caller's dispatcher.
 */
package org.belvinex

suspend fun MainActivity.recompterLite() {
        Lite.recompter(applicationContext)
    }
