/*
 * Suspending helper that asks the given FocusRequester for focus.
 */
package org.belvinex.ui

private suspend fun demanderFocus(focus: androidx.compose.ui.focus.FocusRequester) {
    focus.requestFocus()
}
