/*
 * Suspending helper requesting focus, with the same body as demanderFocus.
 */
package org.belvinex.ui

private suspend fun demanderFocusAutre(focus: androidx.compose.ui.focus.FocusRequester) {
    focus.requestFocus()
}
